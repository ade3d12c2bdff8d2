/*
 * Lets a thread block on latch.await until a task this callback was added to calls it back.
 */
package sync

import tasks.Task
import tasks.TaskCallback
import java.util.concurrent.CountDownLatch

// Opens its latch at the first call back; later calls change nothing
class CountDownCallback(@JvmField val caseId: Int) : TaskCallback {
    @JvmField
    val latch = CountDownLatch(1)

    override fun onComplete(task: Task) {
        latch.countDown()
    }
}
