/*
 * Checks that runWithLaxStrictMode widens the thread policy only while its callable runs and turns
 * an exception into null with error logs, and that CommonUtils' lookups go through its provider
 * methods.
 */
package app.util

import android.os.StrictMode
import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import javax.inject.Provider

@RunWith(RobolectricTestRunner::class)
class StrictModeAndLookupTest {

    @Test
    fun laxStrictModeRunsTheCallableAndRestoresThePolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyDeath().build()
        StrictMode.setThreadPolicy(policy)
        val context = RuntimeEnvironment.getApplication()
        val during = CommonUtils.runWithLaxStrictMode(context) { StrictMode.getThreadPolicy().toString() }
        // During the call, the policy is the original plus permitted disk reads and writes,
        // compared by toString.
        assertEquals(StrictMode.ThreadPolicy.Builder(policy).permitDiskReads().permitDiskWrites().build().toString(), during)
        assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString())

        val failure = IllegalStateException("boom")
        // A throwing callable gives null, and the original policy is restored either way.
        assertNull(CommonUtils.runWithLaxStrictMode(context) { throw failure })
        assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString())
        val logged = ShadowLog.getLogs().filter { it.type == Log.ERROR && it.throwable === failure }
        // The same throwable is logged twice, first under CommonUtils and then under the
        // StrictModeUtil tag.
        assertEquals(listOf("CommonUtils", "StrictModeUtil.runWithLaxStrictMode"), logged.map { it.tag })
        assertEquals("Unexpected exception.", logged[0].msg)
    }

    @Test
    fun lookupGoesThroughTheProviders() {
        val service = Any()
        val lookup = object : CommonUtils() {
            // A null provider makes get return null rather than throw.
            override fun getProvider(type: Class<*>): Provider<*>? =
                if (type == Any::class.java) Provider { service } else null

            // getSet reads this provider, which the set holding the simple name proves.
            override fun getSetProvider(type: Class<*>): Provider<*> = Provider { setOf(type.simpleName) }
        }
        assertSame(service, lookup.get(Any::class.java))
        assertNull(lookup.get(String::class.java))
        assertEquals(setOf("String"), lookup.getSet(String::class.java))
    }
}
