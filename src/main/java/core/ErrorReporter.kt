// Stand-in for the ads SDK's crash reporting, which can't be had here and is not rebuilt:
// a report is only logged through android.util.Log under its tag.
package core

import android.content.Context
import android.util.Log

/**
 * The private constructor means the companion's single instance is the only one.
 */
class ErrorReporter private constructor() {

    /**
     * The message text is fixed, so only the tag and the throwable tell reports apart.
     */
    fun report(tag: String, throwable: Throwable) {
        Log.e(tag, "Reported exception", throwable)
    }

    companion object {
        private val instance = ErrorReporter()

        /**
         * Ignores the context, so every caller shares the same reporter.
         */
        @JvmStatic
        fun forContext(context: Context): ErrorReporter = instance
    }
}
