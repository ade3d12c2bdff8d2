/*
 * Logs errors under the fixed tag CommonUtils, with the throwable attached.
 */
package diagnostics

import android.util.Log

object Logger {
    private const val TAG = "CommonUtils"

    @JvmStatic
    fun logError(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
