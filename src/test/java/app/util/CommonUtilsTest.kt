/*
 * Robolectric tests of CommonUtils helpers covering Android resources, Bundle and Parcel, the SDK
 * level, a MAC, files, pooling and arrays. The static buffer pool is cleared before its test
 * counts anything, and SDK_INT is put back in a finally block.
 */
package app.util

import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import bd.com.appcloud.class6.R
import core.RecycledBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun styledAttributeArraysReadValuesByIndex() {
        val context = RuntimeEnvironment.getApplication()
        val set = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.trackThickness, "4dp")
            .addAttribute(R.attr.behavior_hideable, "true")
            .build()
        // A TypedArray is indexed by position in the attrs array passed in, so index 8 means
        // trackThickness is the ninth entry of progressIndicatorAttrs.
        val progress = context.obtainStyledAttributes(set, CommonUtils.progressIndicatorAttrs)
        val density = context.resources.displayMetrics.density
        // getDimension returns pixels, so 4dp is scaled by density.
        assertEquals(4 * density, progress.getDimension(8, 0f), 0.01f)
        progress.recycle()
        val sheet = context.obtainStyledAttributes(set, CommonUtils.bottomSheetAttrs)
        assertTrue(sheet.getBoolean(8, false))
        sheet.recycle()
    }

    @Test
    fun packageNameIsTheResourcePackage() {
        assertEquals("bd.com.appcloud.class6", CommonUtils.getPackageNameSafe(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun bundlesCompareNestedValuesArraysAndNulls() {
        fun bundle(last: String) = Bundle().apply {
            putBundle("inner", Bundle().apply { putInt("n", 1) })
            putIntArray("ints", intArrayOf(1, 2))
            putStringArray("strings", arrayOf("a", null, last))
            putString("none", null)
        }
        // Separate instances with equal contents compare equal, arrays and nested bundles
        // included.
        assertTrue(CommonUtils.bundlesEqual(bundle("c"), bundle("c")))
        assertFalse(CommonUtils.bundlesEqual(bundle("c"), bundle("d")))
        // Bundle(bundle) copies the mappings, then "none" goes from null to "x", so only a
        // null-versus-value difference remains.
        assertFalse(CommonUtils.bundlesEqual(bundle("c"), Bundle(bundle("c")).apply { putString("none", "x") }))
        assertFalse(CommonUtils.bundlesEqual(bundle("c"), null))
        assertTrue(CommonUtils.bundlesEqual(null, null))
        assertTrue(CommonUtils.objectsEqual(null, null))
        assertFalse(CommonUtils.objectsEqual(null, "a"))
    }

    @Test
    fun parcelWritersWriteHeaderSizeAndValue() {
        val parcel = Parcel.obtain()
        CommonUtils.writeString(parcel, 3, null)
        // A null string writes nothing, not even the header.
        assertEquals(0, parcel.dataSize())
        CommonUtils.writeString(parcel, 3, "abc")
        CommonUtils.writeLong(parcel, 4, 7L)
        val inner = Bundle().apply { putInt("n", 5) }
        CommonUtils.writeParcelableArray(parcel, 5, arrayOf<Parcelable?>(inner, null), 0)
        parcel.setDataPosition(0)

        // The header keeps the field id in the low 16 bits; 0xFFFF in the high 16 bits, as in
        // 0xFFFF0003, means that a size int follows.
        assertEquals(3 or -0x10000, parcel.readInt())
        val size = parcel.readInt()
        val start = parcel.dataPosition()
        assertEquals("abc", parcel.readString())
        assertEquals(size, parcel.dataPosition() - start)

        // With no size int, the high half holds the byte length: 4 or 0x80000 is 0x00080004, which
        // is length 8 for the long.
        assertEquals(4 or 0x80000, parcel.readInt())
        assertEquals(7L, parcel.readLong())

        assertEquals(5 or -0x10000, parcel.readInt())
        val arraySize = parcel.readInt()
        val arrayStart = parcel.dataPosition()
        assertEquals(2, parcel.readInt())
        val elementSize = parcel.readInt()
        val elementStart = parcel.dataPosition()
        assertEquals(5, parcel.readBundle(javaClass.classLoader)!!.getInt("n"))
        assertEquals(elementSize, parcel.dataPosition() - elementStart)
        // The null element is a lone 0 int, and the array's size ends right after it.
        assertEquals(0, parcel.readInt())
        assertEquals(arraySize, parcel.dataPosition() - arrayStart)
        parcel.recycle()
    }

    @Test
    fun versionChecksFollowSdkInt() {
        assertTrue(CommonUtils.isROrLater())
        assertTrue(CommonUtils.isOreoOrLater())
        // This overwrites the final static field; 29 is below R (30) but above Oreo (26), which
        // splits the two checks.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            assertFalse(CommonUtils.isROrLater())
            assertTrue(CommonUtils.isOreoOrLater())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun ac3SyncframeSizePerSampleRate() {
        assertEquals(192, CommonUtils.getAc3SyncframeSize(0, 4))
        assertEquals(210, CommonUtils.getAc3SyncframeSize(1, 5))
        assertEquals(288, CommonUtils.getAc3SyncframeSize(2, 4))
        // A first argument of 3 or a second argument of 38 gives -1 instead of throwing.
        assertEquals(-1, CommonUtils.getAc3SyncframeSize(3, 0))
        assertEquals(-1, CommonUtils.getAc3SyncframeSize(0, 38))
    }

    @Test
    fun poly1305MatchesRfc8439Vector() {
        val key = hex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b")
        val tag = CommonUtils.computePoly1305Tag(key, "Cryptographic Forum Research Group".toByteArray())
        assertArrayEquals(hex("a8061dc1305136c6c22b8baf0c0127a9"), tag)
    }

    @Test
    fun tempFileReplacesTargetAndSourceIsRemoved() {
        val dir = folder.root.path
        val source = File(CommonUtils.getTempPath(dir, "data.txt"))
        assertEquals(dir + File.separator + "data.txt.temp", source.path)
        source.writeText("new")
        val target = File(dir, "data.txt").apply { writeText("old") }
        // renameFile replaces the existing target and removes the source.
        CommonUtils.renameFile(source.path, target.path)
        assertEquals("new", target.readText())
        assertFalse(source.exists())
    }

    @Test
    fun bufferPoolReusesUpToEightBuffers() {
        synchronized(CommonUtils::class.java) {
            CommonUtils.bufferPoolHead = null
            CommonUtils.bufferPoolByteCount = 0
        }
        val buffers = List(9) { RecycledBuffer().apply { pos = 1; limit = 2 } }
        buffers.forEach { CommonUtils.recycleBuffer(it) }
        // Each pooled buffer counts as 8192 bytes and the pool stops at 65536, so 8 × 8192 fills
        // it and the ninth buffer is not kept.
        assertEquals(65536L, CommonUtils.bufferPoolByteCount)
        val taken = List(9) { CommonUtils.takeBuffer() }
        // The pool is a stack, so the first eight taken are buffers 7 down to 0.
        assertEquals(buffers.take(8).reversed(), taken.take(8))
        assertEquals(0, taken[0].pos)
        assertNull(taken[0].next)
        // With the pool empty, takeBuffer makes a new buffer instead of failing.
        assertFalse(taken[8] in buffers)

        val linked = RecycledBuffer().apply { prev = RecycledBuffer() }
        try {
            CommonUtils.recycleBuffer(linked)
            throw AssertionError("a linked buffer was pooled")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun arraysFollowWhatTheIteratorYields() {
        // toArray follows the iterator, not size: size 2 with three items gives three elements,
        // and size 3 with one item gives one.
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), CommonUtils.toArray(sized(2, 1, 2, 3)))
        assertArrayEquals(arrayOf<Any?>(1), CommonUtils.toArray(sized(3, 1)))
        assertSame(CommonUtils.emptyObjectArray, CommonUtils.toArray(sized(2)))

        val target = arrayOf<Any?>("a", "b", "c", "d")
        assertSame(target, CommonUtils.copyToArray(sized(3, 1), target))
        // An array that is large enough is filled in place, gets null right after the last element
        // and keeps its later slots.
        assertArrayEquals(arrayOf<Any?>(1, null, "c", "d"), target)
        // An array that is too small is replaced by a new one sized to what the iterator yields,
        // three here although size claims 1.
        val grown = CommonUtils.copyToArray(sized(1, 1, 2, 3), arrayOfNulls<Any>(0))
        assertNotSame(target, grown)
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), grown)
    }

    // A collection whose size says one thing and whose iterator yields another
    private fun sized(size: Int, vararg items: Any?) = object : AbstractCollection<Any?>() {
        override val size = size
        override fun iterator() = items.iterator()
    }

    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
