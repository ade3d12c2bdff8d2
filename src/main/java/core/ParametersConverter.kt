/*
 * Checks a type URL before it becomes a registry type id; any character outside '!' to '~', a
 * space included, throws GeneralSecurityException.
 */
package core

import java.security.GeneralSecurityException

object ParametersConverter {
    // The type id of a type URL: the URL itself, which must be printable ASCII
    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun convert(typeUrl: String): String {
        for (c in typeUrl) {
            if (c < '!' || c > '~') {
                throw GeneralSecurityException("Type URL is not printable ASCII: $typeUrl")
            }
        }
        return typeUrl
    }
}
