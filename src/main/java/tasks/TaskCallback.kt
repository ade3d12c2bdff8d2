/*
 * Because it is a fun interface, a Kotlin lambda can serve as the callback.
 */
package tasks

// Called back with a task once it has completed
fun interface TaskCallback {
    fun onComplete(task: Task)
}
