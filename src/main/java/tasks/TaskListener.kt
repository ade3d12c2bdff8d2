/*
 * Wraps one callback and its executor; the callback runs with delivering set on the executing
 * thread, which Preconditions.checkNotCallbackThread reads.
 */
package tasks

import java.util.concurrent.Executor

// A callback waiting for a task, with the executor that calls it back
class TaskListener(private val executor: Executor, private val callback: TaskCallback) {

    fun deliver(task: Task) {
        executor.execute {
            // The old value is restored afterwards, so nested deliveries leave the flag as they
            // found it.
            val outer = delivering.get()
            delivering.set(true)
            try {
                callback.onComplete(task)
            } finally {
                delivering.set(outer)
            }
        }
    }

    companion object {
        // True on a thread while it is calling back a task listener
        @JvmField
        val delivering: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }
    }
}
