/*
 * Forwards to Tink's FIPS-only switch and offers a logger named after TinkFipsUtil's class.
 */
package core

import com.google.crypto.tink.config.internal.TinkFipsUtil
import java.util.logging.Logger

object FipsMode {
    @JvmField
    val logger: Logger = Logger.getLogger(TinkFipsUtil::class.java.name)

    // True while only FIPS-validated primitives may be used
    @JvmStatic
    fun useOnlyFips(): Boolean = TinkFipsUtil.useOnlyFips()
}
