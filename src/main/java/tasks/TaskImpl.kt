/*
 * Completes once, under a lock, with a result or an exception, then drains its listener queue and
 * passes each listener to its own executor. addListener queues before it checks completion, and
 * finish marks completion before it drains, so a listener added at any moment is called exactly
 * once.
 */
package tasks

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

class TaskImpl : Task {
    private val lock = Any()

    @Volatile
    private var complete = false
    private var result: Any? = null
    private var exception: Exception? = null

    @Volatile
    @JvmField
    var canceled = false

    // Listeners not yet called back; each leaves the queue when it is
    @JvmField
    val listenerQueue = ConcurrentLinkedQueue<TaskListener>()

    override fun isComplete(): Boolean = complete

    /**
     * A canceled task counts as failed even with no exception.
     */
    override fun isSuccessful(): Boolean = complete && !canceled && exception == null

    override fun getResult(): Any? {
        check(complete) { "Task is not yet complete" }
        return result
    }

    override fun getException(): Exception? = exception

    fun setResult(value: Any?) {
        finish { result = value }
    }

    fun setException(e: Exception) {
        finish { exception = e }
    }

    private inline fun finish(outcome: () -> Unit) {
        synchronized(lock) {
            // A second completion throws IllegalStateException, so the first outcome is kept.
            check(!complete) { "Task is already complete" }
            outcome()
            // The volatile write comes after the outcome, so a thread that reads complete as true
            // also sees the result or the exception.
            complete = true
        }
        // Runs outside the lock, so callbacks run inline by a direct executor never hold it.
        notifyListeners()
    }

    override fun addSuccessListener(executor: Executor, callback: TaskCallback): Task =
        addListener(executor) { if (it.isSuccessful()) callback.onComplete(it) }

    override fun addFailureListener(executor: Executor, callback: TaskCallback): Task =
        addListener(executor) { if (!it.isSuccessful()) callback.onComplete(it) }

    private fun addListener(executor: Executor, callback: TaskCallback): Task {
        listenerQueue.add(TaskListener(executor, callback))
        notifyListeners()
        return this
    }

    // Calls back each queued listener once the task is complete; does nothing before that
    fun notifyListeners() {
        if (!complete) {
            return
        }
        while (true) {
            val listener = listenerQueue.poll() ?: return
            listener.deliver(this)
        }
    }
}
