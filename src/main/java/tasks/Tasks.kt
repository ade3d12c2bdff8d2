/*
 * Lets listeners run inline on whatever thread delivers them.
 */
package tasks

import java.util.concurrent.Executor

object Tasks {
    // Runs each command at once on the calling thread
    @JvmField
    val directExecutor = Executor { it.run() }
}
