/*
 * Tests how CommonUtils turns template and keyset bytes into objects through the shared
 * PrimitiveRegistry: with no parser, everything stays in legacy or serialized wrappers, and
 * otherwise the parser's result or failure is used. restore resets the registry and Tink's FIPS
 * switch after every test.
 */
package app.util

import com.google.crypto.tink.config.internal.TinkFipsUtil
import com.google.crypto.tink.proto.KeyData
import com.google.crypto.tink.proto.KeyStatusType
import com.google.crypto.tink.proto.KeyTemplate
import com.google.crypto.tink.proto.Keyset
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.protobuf.ByteString
import core.KeyHolder
import core.KeyManagerKey
import core.KeyManagerRegistry
import core.KeysetPrimitive
import core.KeysetReader
import core.LegacyPrimitiveWrapper
import core.PrimitiveRegistry
import core.PrimitiveSet
import core.SinglePrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import primitives.PrimitiveProvider
import java.io.ByteArrayInputStream
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicBoolean

class KeysetTest {
    private val typeUrl = "type.googleapis.com/test.Key"
    private val registryRef = PrimitiveRegistry.instance.registryRef
    /**
     * Read when each test instance is built, before the test replaces the registry; JUnit builds
     * one instance per test.
     */
    private val original = registryRef.get()

    @After
    fun restore() {
        registryRef.set(original)
        TinkFipsUtil.unsetFipsRestricted()
    }

    /**
     * Each key's value is "key" plus its id, so an entry can be traced back to its key.
     */
    private fun key(id: Int, prefix: OutputPrefixType, status: KeyStatusType = KeyStatusType.ENABLED) =
        Keyset.Key.newBuilder().setKeyId(id).setStatus(status).setOutputPrefixType(prefix)
            .setKeyData(
                KeyData.newBuilder().setTypeUrl(typeUrl).setValue(ByteString.copyFromUtf8("key$id"))
                    .setKeyMaterialType(KeyData.KeyMaterialType.SYMMETRIC)
            ).build()

    /**
     * Key 1 is always primary, and the keyset is serialized so that readKeysetHandle parses real
     * bytes.
     */
    private fun read(vararg keys: Keyset.Key) = CommonUtils.readKeysetHandle(
        KeysetReader(ByteArrayInputStream(Keyset.newBuilder().setPrimaryKeyId(1).addAllKey(keys.asList()).build().toByteArray()))
    )

    @Test
    fun templateRoundTripsAndRegisteredParserIsUsed() {
        val bytes = KeyTemplate.newBuilder().setTypeUrl(typeUrl).setValue(ByteString.copyFromUtf8("params"))
            .setOutputPrefixType(OutputPrefixType.TINK).build().toByteArray()
        val legacy = CommonUtils.parseKeyset(bytes)
        assertTrue(legacy is LegacyPrimitiveWrapper)
        // With no parameters parser, the template stays a LegacyPrimitiveWrapper, which serializes
        // back to exactly the input bytes.
        assertArrayEquals(bytes, CommonUtils.serializedKeyToBytes(legacy))

        val parsed = object : PrimitiveSet {}
        // The lambda is found under the KeysetPrimitive class and the type URL, and receives the
        // parsed template.
        registryRef.set(KeyManagerRegistry(parametersParsers = mapOf(
            KeyManagerKey(KeysetPrimitive::class.java, typeUrl) to { p: KeysetPrimitive ->
                assertEquals("params", p.message.value.toStringUtf8()); parsed
            }
        )))
        assertSame(parsed, CommonUtils.parseKeyset(bytes))
        // Only legacy wrappers can be serialized, so a parser's own result throws
        // GeneralSecurityException.
        assertTrue(runCatching { CommonUtils.serializedKeyToBytes(parsed) }.exceptionOrNull() is GeneralSecurityException)
        assertTrue(runCatching { CommonUtils.parseKeyset(byteArrayOf(0x0a, 0x05)) }.exceptionOrNull()
            is GeneralSecurityException)
    }

    @Test
    fun keysetEntriesHoldSerializedKeysInOrder() {
        val handle = read(key(1, OutputPrefixType.TINK), key(2, OutputPrefixType.RAW, KeyStatusType.DISABLED),
            key(3, OutputPrefixType.TINK, KeyStatusType.UNKNOWN_STATUS))
        assertEquals(3, handle.entries.size)
        // With no key parser, each key stays serialized inside a SinglePrimitive.
        val first = (handle.entries[0]!!.provider as SinglePrimitive).holder
        val second = (handle.entries[1]!!.provider as SinglePrimitive).holder
        assertEquals("key1", first.value.toStringUtf8())
        assertEquals(1, first.idRequirement)
        assertEquals("key2", second.value.toStringUtf8())
        // A TINK key keeps its id as idRequirement and a RAW key gets null; the disabled key still
        // gets an entry.
        assertNull(second.idRequirement)
        // The key with unknown status leaves a null entry, yet the list keeps one slot per key.
        assertNull(handle.entries[2])
        assertEquals(1, handle.keyset.primaryKeyId)
    }

    @Test
    fun registeredKeyParserIsUsedAndItsFailureGivesNull() {
        val parsed = object : PrimitiveProvider {}
        // Failing only for RAW keys shows that one bad key does not spoil the others.
        registryRef.set(KeyManagerRegistry(keyParsers = mapOf(
            KeyManagerKey(KeyHolder::class.java, typeUrl) to { h: KeyHolder ->
                if (h.outputPrefixType == OutputPrefixType.RAW) throw GeneralSecurityException("raw") else parsed
            }
        )))
        val handle = read(key(1, OutputPrefixType.TINK), key(2, OutputPrefixType.RAW))
        assertSame(parsed, handle.entries[0]!!.provider)
        // The parser's GeneralSecurityException becomes a null entry instead of failing the whole
        // read.
        assertNull(handle.entries[1])
    }

    @Test
    fun emptyKeysetIsRefusedAndStreamClosed() {
        var closed = false
        val input = object : ByteArrayInputStream(ByteArray(0)) {
            // Records the call, so the test can prove that the stream is closed even though
            // reading fails.
            override fun close() { closed = true }
        }
        val thrown = runCatching { CommonUtils.readKeysetHandle(KeysetReader(input)) }.exceptionOrNull()
        assertEquals("empty keyset", thrown?.message)
        assertTrue(closed)
    }

    @Test
    fun fipsOnlyModeAllowsNothingWithoutFipsConscrypt() {
        // Both inputs pass while Tink is unrestricted.
        assertTrue(CommonUtils.isFipsCompatible(1))
        assertTrue(CommonUtils.isFipsCompatible(2))
        // setFipsRestricted refuses without a FIPS build of Conscrypt, so the test sets Tink's switch itself
        (TinkFipsUtil::class.java.getDeclaredField("isRestrictedToFips").apply { isAccessible = true }
            .get(null) as AtomicBoolean).set(true)
        assertTrue(TinkFipsUtil.useOnlyFips())
        assertFalse(CommonUtils.isFipsCompatible(1))
        // In FIPS-only mode, both inputs are refused.
        assertFalse(CommonUtils.isFipsCompatible(2))
    }
}
