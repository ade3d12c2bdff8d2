/*
 * The callable runs on whichever thread calls run, and completing the task there also hands any
 * queued listeners to their executors.
 */
package exec

import tasks.TaskImpl
import java.util.concurrent.Callable

// Completes the task with the callable's result, or with what it throws
class ExecutorRunnable(
    private val task: TaskImpl,
    private val callable: Callable<*>,
    @JvmField val caseId: Int
) : Runnable {
    override fun run() {
        try {
            task.setResult(callable.call())
        } catch (e: Exception) {
            task.setException(e)
        }
    }
}
