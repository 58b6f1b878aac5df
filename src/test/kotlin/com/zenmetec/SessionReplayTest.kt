/*
 * Robolectric tests for two parts of the session-replay bridge: the view manager's sensitive prop
 * and the decoding of the settings response. The first test fetches the manager through the
 * package, as React Native does, and checks the MPSessionReplay singleton's two view sets. The
 * second decodes literal JSON strings with a lenient Json instance.
 */
package com.zenmetec

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.mixpanel.android.sessionreplay.MPSessionReplay
import com.mixpanel.android.sessionreplay.network.SettingsResponse
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theSensitivePropRegistersTheViewWithSessionReplay() {
        val manager = MixpanelSessionReplayPackage().createViewManagers(ReactApplicationContext(app))
            .single { it.getName() == "MixpanelSessionReplayView" }
        val view = manager.createView(ThemedReactContext(app))
        val replay = MPSessionReplay.getInstance()!!

        manager.updateProperties(view, mapOf("sensitive" to false))
        // A false prop on a view that was never marked puts it in neither set, so false on its own
        // does not make a view safe.
        assertFalse(view in replay.sensitiveViews || view in replay.safeViews)
        manager.updateProperties(view, mapOf("sensitive" to true))
        assertTrue(view in replay.sensitiveViews)
        manager.updateProperties(view, mapOf("sensitive" to false))
        // Going from true back to false moves the view out of sensitiveViews and into safeViews.
        assertTrue(view in replay.safeViews && view !in replay.sensitiveViews)
    }

    @Test
    fun settingsDecodeAsTheirModelsSay() {
        // ignoreUnknownKeys lets the enabled key under recording pass, because RecordingSettings
        // declares no fields.
        val json = Json { ignoreUnknownKeys = true }
        val full = json.decodeFromString<SettingsResponse>(
            """{"recording":{"enabled":true},"sdk_config":{"config":{"record_sessions_percent":12.5}}}"""
        )
        assertEquals(12.5, full.sdkConfig!!.config!!.recordSessionsPercent!!, 0.0)
        assertNull(json.decodeFromString<SettingsResponse>("""{"recording":{}}""").sdkConfig)
        // An empty sdk_config object still decodes, with both config and error left null.
        val empty = json.decodeFromString<SettingsResponse>("""{"recording":{},"sdk_config":{}}""").sdkConfig!!
        assertNull(empty.config ?: empty.error)
        // recording is required: leaving it out makes decoding throw, even when sdk_config is
        // present.
        assertThrows(SerializationException::class.java) { json.decodeFromString<SettingsResponse>("""{"sdk_config":{}}""") }
    }
}
