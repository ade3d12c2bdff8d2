/*
 * The read side of a task: callers check completion and outcome or attach listeners, which
 * TaskImpl still calls when they are added after completion.
 */
package tasks

import java.util.concurrent.Executor

// The result of work that completes later, with either a result or an exception
interface Task {
    fun isComplete(): Boolean

    /**
     * TaskImpl also counts a canceled task as unsuccessful, so such a task reaches failure
     * listeners.
     */
    fun isSuccessful(): Boolean

    // The result of a successful task; IllegalStateException while the task is not complete
    fun getResult(): Any?

    // The exception of a failed task, else null
    fun getException(): Exception?

    // The callback hears a successful completion only, on the given executor
    fun addSuccessListener(executor: Executor, callback: TaskCallback): Task

    // The callback hears a failed completion only, on the given executor
    fun addFailureListener(executor: Executor, callback: TaskCallback): Task
}
