/*
 * Tests CommonUtils' task helpers: submitting callables, waiting with and without a timeout,
 * already finished tasks, refused waits and listener routing. Waits run on the waiter executor,
 * and both executors are shut down after each test.
 */
package app.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.TaskImpl
import tasks.Tasks
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

// The test thread is Robolectric's main thread, so awaiting happens on a worker thread
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private val executor = Executors.newSingleThreadExecutor()
    private val waiter = Executors.newSingleThreadExecutor()

    @After
    fun shutDown() {
        executor.shutdownNow()
        waiter.shutdownNow()
    }

    /**
     * Waits at most 10 seconds, so a hang fails the test rather than stalling the run.
     */
    private fun <T> off(block: () -> T): T = waiter.submit(Callable { block() }).get(10, TimeUnit.SECONDS)

    @Test
    fun submittedCallableGivesItsValue() {
        // The 100 ms sleep makes the wait really block before the value arrives.
        val task = CommonUtils.submitAsync({ Thread.sleep(100); "done" }, executor)
        assertEquals("done", off { CommonUtils.awaitTask(task) })
    }

    @Test
    fun throwingCallableGivesExecutionExceptionWithItsCause() {
        val failure = IllegalStateException("boom")
        val task = CommonUtils.submitAsync({ throw failure }, executor)
        val thrown = off { runCatching { CommonUtils.awaitTask(task) }.exceptionOrNull() }
        assertTrue(thrown is ExecutionException)
        assertSame(failure, thrown!!.cause)
        // The cause is the very exception thrown, both for a submitted callable and for an already
        // failed task.
        assertSame(failure, off { runCatching { CommonUtils.awaitTask(CommonUtils.forException(failure)) } }
            .exceptionOrNull()!!.cause)
    }

    @Test
    fun completedTasksGiveResultsAtOnce() {
        assertEquals(5, off { CommonUtils.awaitTaskTimeout(CommonUtils.forResult(5), 1, TimeUnit.MILLISECONDS) })
        // A task marked canceled makes getTaskResult throw CancellationException.
        val canceled = CommonUtils.forException(CancellationException()).apply { canceled = true }
        assertTrue(off { runCatching { CommonUtils.getTaskResult(canceled) } }.exceptionOrNull() is CancellationException)
    }

    @Test
    fun timeoutLeavesTheTaskRunning() {
        val task = TaskImpl()
        val thrown = off { runCatching { CommonUtils.awaitTaskTimeout(task, 50, TimeUnit.MILLISECONDS) }.exceptionOrNull() }
        assertTrue(thrown is TimeoutException)
        // The timeout left the task untouched, so a later result still reaches a new wait.
        task.setResult("late")
        assertEquals("late", off { CommonUtils.awaitTask(task) })
    }

    @Test
    fun blockingThreadsAndNullsAreRefused() {
        // On the main test thread, awaitTask refuses to block and throws IllegalStateException.
        assertTrue(runCatching { CommonUtils.awaitTask(TaskImpl()) }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { CommonUtils.submitAsync({ 1 }, null) }.exceptionOrNull() is NullPointerException)
        assertTrue(off { runCatching { CommonUtils.awaitTask(null) }.exceptionOrNull() } is NullPointerException)
        assertTrue(off { runCatching { CommonUtils.awaitTaskTimeout(TaskImpl(), 1, null) }.exceptionOrNull() }
            is NullPointerException)

        val fromCallback = off {
            var thrown: Throwable? = null
            // directExecutor runs the listener inside addSuccessListener with delivering set, so
            // the wait is refused there, and thrown is set before the block returns.
            CommonUtils.forResult(1).addSuccessListener(Tasks.directExecutor) {
                thrown = runCatching { CommonUtils.awaitTask(it) }.exceptionOrNull()
            }
            thrown
        }
        assertEquals("Must not be called on a task callback thread", fromCallback?.message)
    }

    @Test
    fun listenersHearOnlyTheirOutcome() {
        val heard = mutableListOf<String>()
        val task = TaskImpl()
        task.addSuccessListener(Tasks.directExecutor) { heard.add("success") }
        task.addFailureListener(Tasks.directExecutor) { heard.add("failure") }
        assertEquals(emptyList<String>(), heard)
        // Completion drains the queue: the success listener stays silent, the failure listener
        // runs, and one added later runs at once.
        task.setException(Exception())
        task.addFailureListener(Tasks.directExecutor) { heard.add("late failure") }
        assertEquals(listOf("failure", "late failure"), heard)
        // Every listener leaves the queue when delivered, even one that ignored the outcome.
        assertTrue(task.listenerQueue.isEmpty())
    }
}
