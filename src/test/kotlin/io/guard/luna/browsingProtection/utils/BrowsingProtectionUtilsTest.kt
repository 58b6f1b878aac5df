/*
 * Robolectric tests for three browsing-protection helpers: the preferences wrapper, a set whose
 * entries expire, and the logging wrapper. Each check reads back through a new wrapper or the
 * shadow log, so it tests what was stored or logged, not what one instance holds in memory.
 */
package io.guard.luna.browsingProtection.utils

import android.util.Log
import expo.modules.kotlin.recordFrom
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BrowsingProtectionUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun preferencesKeepIdentifiersActiveFlagConfigAndToastTime() {
        val prefs = SharedPreferences(app)
        // Defaults on a fresh install: active, no cached config, and toast time 0.
        assertTrue(prefs.isActive)
        assertNull(prefs.configCache)
        assertEquals(0L, prefs.setupToastShownAt)

        // Identifiers are saved as an Expo record built from a plain map, the same way the module
        // receives them.
        prefs.save(recordFrom(SharedPreferences.Companion.Identifiers::class.java, mapOf("uid" to "u1", "salt" to "s1", "serverURL" to "https://example.test")))
        prefs.deactivate()
        prefs.configCache = """{"rules":[]}"""
        prefs.setupToastShownAt = 1234L

        // A second wrapper over the same app reads the stored values again, which shows that every
        // write above was persisted.
        val reread = SharedPreferences(app)
        assertEquals(listOf("u1", "s1", "https://example.test"), listOf(reread.uid, reread.salt, reread.serverURL))
        assertFalse(reread.isActive)
        assertEquals("""{"rules":[]}""", reread.configCache)
        assertEquals(1234L, reread.setupToastShownAt)
        reread.activate()
        assertTrue(SharedPreferences(app).isActive)
    }

    @Test
    fun expiringSetForgetsEntriesAfterTheirDuration() {
        val seen = ExpiringSet<String>(200, TimeUnit.MILLISECONDS)
        // addOrContains returns whether the entry was already present and adds it if it was not:
        // false the first time, true on the repeat.
        assertFalse(seen.addOrContains("example.test"))
        assertTrue(seen.addOrContains("example.test"))
        assertFalse(seen.addOrContains("other.test"))
        // 600 ms is three times the 200 ms lifetime. This leaves slack before example.test must
        // count as gone and can be added again as new.
        Thread.sleep(600)
        assertFalse(seen.contains("example.test"))
        assertFalse(seen.addOrContains("example.test"))
    }

    @Test
    fun logUtilLogsEveryLevelUnderOneTag() {
        LogUtil.v("v")
        LogUtil.d("d")
        LogUtil.i("i")
        LogUtil.w("w")
        LogUtil.e("e")
        // All five levels log under the one tag ShieldA11Y, in the order they were called.
        val logs = ShadowLog.getLogsForTag("ShieldA11Y")
        assertEquals(listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), logs.map { it.type })
        assertEquals(listOf("v", "d", "i", "w", "e"), logs.map { it.msg })
    }
}
