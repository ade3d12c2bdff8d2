/*
 * Models keys and templates between protobuf and parsed form. A template travels as a
 * KeysetPrimitive and becomes a parser's PrimitiveSet, or a LegacyPrimitiveWrapper when no parser
 * is registered. A keyset key travels as a KeyHolder and becomes a PrimitiveProvider or a
 * SinglePrimitive, held by a PrimitiveWrapper in KeysetHandle's entries. A KeyHolder can only be
 * made through create.
 */
package core

import com.google.crypto.tink.proto.KeyData.KeyMaterialType
import com.google.crypto.tink.proto.KeyTemplate
import com.google.crypto.tink.proto.Keyset
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.protobuf.ByteString
import primitives.PrimitiveProvider
import java.security.GeneralSecurityException

// Key parameters: what a registered parameters parser gives, or legacy parameters
interface PrimitiveSet

/**
 * The alias makes SerializedKey and PrimitiveSet one type, so any parsed parameters may be passed
 * where a serialized key is expected.
 */
typealias SerializedKey = PrimitiveSet

// A parsed key template with the type id of its type URL
class KeysetPrimitive(@JvmField val message: KeyTemplate, @JvmField val typeId: String)

// Parameters that no registered parser knows, kept as the template they were parsed from
class LegacyPrimitiveWrapper(@JvmField val parameters: KeysetPrimitive) : PrimitiveSet

// A serialized key of a keyset
class KeyHolder private constructor(
    @JvmField val value: ByteString,
    @JvmField val keyMaterialType: KeyMaterialType,
    @JvmField val outputPrefixType: OutputPrefixType,
    @JvmField val idRequirement: Int?,
    @JvmField val typeId: String
) {
    companion object {
        /**
         * Runs the type URL through ParametersConverter first, so a URL with a character outside
         * printable ASCII throws before any KeyHolder exists.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun create(
            typeUrl: String,
            value: ByteString,
            keyMaterialType: KeyMaterialType,
            outputPrefixType: OutputPrefixType,
            idRequirement: Int?
        ): KeyHolder = KeyHolder(
            value, keyMaterialType, outputPrefixType, idRequirement, ParametersConverter.convert(typeUrl)
        )
    }
}

// A key that no registered parser knows, kept serialized
class SinglePrimitive(@JvmField val holder: KeyHolder) : PrimitiveProvider

// One entry of a keyset handle
class PrimitiveWrapper(@JvmField val provider: PrimitiveProvider)

// A keyset and its entries, one per key in order, null where the key failed
class KeysetHandle(@JvmField val keyset: Keyset, @JvmField val entries: List<PrimitiveWrapper?>)
