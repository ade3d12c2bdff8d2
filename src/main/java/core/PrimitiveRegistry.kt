/*
 * Sends templates and keys to parsers found by the parsed class and its type id. The parser maps
 * live in one KeyManagerRegistry that is replaced whole through registryRef. Each parse reads the
 * reference once, so it sees one consistent registry even while a new one is being installed. A
 * missing parser throws GeneralSecurityException.
 */
package core

import primitives.PrimitiveProvider
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicReference

// Finds a parser by the class it parses and the type id
data class KeyManagerKey(val type: Class<*>, val typeId: String)

// Parsers by key; a new registry replaces the old one as a whole in PrimitiveRegistry.registryRef
class KeyManagerRegistry(
    @JvmField val parametersParsers: Map<KeyManagerKey, (KeysetPrimitive) -> PrimitiveSet> = emptyMap(),
    @JvmField val keyParsers: Map<KeyManagerKey, (KeyHolder) -> PrimitiveProvider> = emptyMap()
)

class PrimitiveRegistry private constructor() {
    /**
     * Starts empty, so every parse throws until a registry with parsers is set.
     */
    @JvmField
    val registryRef = AtomicReference(KeyManagerRegistry())

    @Throws(GeneralSecurityException::class)
    fun parseParameters(parameters: KeysetPrimitive): PrimitiveSet {
        // A key built here matches a stored one because KeyManagerKey is a data class, compared by
        // class and type id.
        val parser = registryRef.get().parametersParsers[KeyManagerKey(KeysetPrimitive::class.java, parameters.typeId)]
            ?: throw GeneralSecurityException("No parameters parser for ${parameters.typeId}")
        return parser(parameters)
    }

    @Throws(GeneralSecurityException::class)
    fun parseKey(holder: KeyHolder): PrimitiveProvider {
        val parser = registryRef.get().keyParsers[KeyManagerKey(KeyHolder::class.java, holder.typeId)]
            ?: throw GeneralSecurityException("No key parser for ${holder.typeId}")
        return parser(holder)
    }

    // The template that legacy parameters hold
    @Throws(GeneralSecurityException::class)
    fun serializeParameters(parameters: SerializedKey): KeysetPrimitive {
        // Only legacy wrappers can be turned back into a template; any other parameters throw.
        if (parameters is LegacyPrimitiveWrapper) {
            return parameters.parameters
        }
        throw GeneralSecurityException("No serializer for ${parameters.javaClass.name}")
    }

    companion object {
        @JvmField
        val instance = PrimitiveRegistry()
    }
}
