/*
 * Throws IllegalStateException when called on the Android main thread, or while TaskListener is
 * running a callback on the current thread.
 */
package checks

import android.os.Looper
import tasks.TaskListener

object Preconditions {
    @JvmStatic
    fun checkNotMainThread(message: String) {
        if (Looper.getMainLooper()?.thread === Thread.currentThread()) {
            throw IllegalStateException(message)
        }
    }

    @JvmStatic
    fun checkNotCallbackThread() {
        if (TaskListener.delivering.get()) {
            throw IllegalStateException("Must not be called on a task callback thread")
        }
    }
}
