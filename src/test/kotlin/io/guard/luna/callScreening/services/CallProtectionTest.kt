/*
 * End-to-end Robolectric tests of call screening against a MockWebServer that acts as the
 * call-protection backend. Each test screens a call through screenIncomingCall. The server's
 * verdict, swapped per test through the verdict field, is a list of commands that the app turns
 * into call-response flags, an overlay or a lock-screen notification. Every request is recorded,
 * and event checks poll that record while running the main looper, because events are sent off the
 * test thread. Setup stores identifiers that point at the server, grants phone-state access and
 * sets the call state to ringing.
 */
package io.guard.luna.callScreening.services

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.PictureDrawable
import android.os.Looper
import android.telecom.CallScreeningService
import android.telephony.TelephonyManager
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import expo.modules.kotlin.recordFrom
import io.guard.luna.callScreening.R
import io.guard.luna.callScreening.awaitOnMain
import io.guard.luna.callScreening.screenIncomingCall
import io.guard.luna.callScreening.analytics.CallEventsClient
import io.guard.luna.callScreening.models.CallProtectionEvent
import io.guard.luna.callScreening.services.calleridoverlay.CallerIdLockscreenActivity
import io.guard.luna.callScreening.services.calleridoverlay.CallerIdOverlayBinder
import io.guard.luna.callScreening.utils.SharedPreferences
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * A show_overlay command carrying a status, a display number, a location and a footer text; the
 * popup tests look for these strings on screen.
 */
private const val SHOW_OVERLAY = """{"action":"show_overlay","payload":{
  "callInfo":{"status":"Likely scam","phoneNumber":"+1 555-0100","location":"Ohio"},
  "footer":{"attributionText":"Checked by tests"}}}"""

@RunWith(RobolectricTestRunner::class)
class CallProtectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * A thread-safe list, because the dispatcher appends from the server's thread while the test
     * reads.
     */
    private val received = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Volatile so that a verdict set on the test thread is seen by the dispatcher thread. It
     * starts as a 200 with an empty body.
     */
    @Volatile private var verdict = MockResponse(200, headersOf(), "")
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val windowManager = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                // Routes by path: the verdict endpoint, two image files for the binder test, and
                // an empty 200 for everything else, including the events endpoint.
                return when (request.url.encodedPath) {
                    "/comm/call_protection" -> verdict
                    "/icon.png" -> MockResponse.Builder().body(Buffer().write(File("src/main/res/drawable/cs_ic_phone.png").readBytes())).build()
                    "/logo.svg" -> MockResponse(200, headersOf(), """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 24 24"><circle cx="12" cy="12" r="10" fill="#1565C0"/></svg>""")
                    else -> MockResponse(200, headersOf(), "")
                }
            }
        }
        server.start()
        // serverURL is the server's root, and the app's request paths resolve against it.
        saveIdentifiers(mapOf("uid" to "u1", "salt" to "s1", "serverURL" to server.url("/").toString()))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Ringing keeps an overlay up; the tests change the state to make it go away.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
    }

    @After
    fun tearDown() = server.close()

    private fun saveIdentifiers(fields: Map<String, String>) =
        SharedPreferences(app).save(recordFrom(SharedPreferences.Companion.Identifiers::class.java, fields))

    private fun answer(vararg cmds: String) {
        // Wraps the given command objects in the cmds array that the app reads.
        verdict = MockResponse(200, headersOf(), """{"cmds":[${cmds.joinToString()}]}""")
    }

    private fun action(name: String) = """{"action":"$name"}"""

    private fun body(request: RecordedRequest): JsonObject = Json.parseToJsonElement(request.body!!.utf8()).jsonObject

    /**
     * Selects the recorded event posts whose JSON body has the given eventName.
     */
    private fun events(name: String) = received.filter {
        it.url.encodedPath == "/comm/call_protection/events" && body(it)["eventName"]?.jsonPrimitive?.content == name
    }

    /**
     * Waits, within the awaitOnMain limit, for such an event and returns the latest one.
     */
    private fun event(name: String) = awaitOnMain(name) { events(name).lastOrNull() }

    private fun flags(response: CallScreeningService.ParcelableCallResponse) = listOf(
        response.shouldDisallowCall(), response.shouldRejectCall(), response.shouldSilenceCall(),
        response.shouldSkipCallLog(), response.shouldSkipNotification(),
    )

    @Test
    fun theServersCommandsReachTheCallResponseAndARejectionIsReported() {
        telephony.setSimCountryIso("IL")
        answer(action("block_call"), action("reject_call"), action("silence_call"), action("skip_call_log"), action("skip_notification"))
        // Each of the five commands sets its own flag, so all five together give five trues.
        assertEquals(List(5) { true }, flags(screenIncomingCall("+15550100")))

        val request = received.single { it.url.encodedPath == "/comm/call_protection" }
        // The identifiers travel as a cookie header, not in the body.
        assertEquals("uid=u1; salt=s1", request.headers["Cookie"])
        val sent = body(request)
        assertEquals("+15550100", sent["phoneNumber"]!!.jsonPrimitive.content)
        // The SIM country, set as IL, arrives lower-cased.
        assertEquals("il", sent["simCountryIso"]!!.jsonPrimitive.content)
        assertEquals("incoming", sent["callDirection"]!!.jsonPrimitive.content)

        // A reject command also sends a call_rejected event with the same clientCallId as the
        // screening request.
        val rejected = body(event("call_rejected"))
        assertEquals(sent["clientCallId"], rejected["clientCallId"])
        assertEquals("+15550100", rejected["phoneNumber"]!!.jsonPrimitive.content)

        answer(action("silence_call"))
        // A single command sets only its own flag.
        assertEquals(listOf(false, false, true, false, false), flags(screenIncomingCall("+15550101")))
    }

    @Test
    fun theCallPassesWhenTheServerFailsOrNoServerIsSet() {
        // A server error and a body that is not JSON both let the call through with no flags set.
        verdict = MockResponse(500, headersOf(), "")
        assertEquals(List(5) { false }, flags(screenIncomingCall("+15550100")))
        verdict = MockResponse(200, headersOf(), "not json")
        assertEquals(List(5) { false }, flags(screenIncomingCall("+15550100")))

        SharedPreferences(app).clear()
        val before = received.size
        // With the identifiers cleared, the call still passes and no request is made at all, so
        // the recorded count stays the same.
        assertEquals(List(5) { false }, flags(screenIncomingCall("+15550100")))
        assertEquals(before, received.size)
    }

    @Test
    fun theOverlayShowsTheCallerAndGoesOnCloseAnswerOrEnd() {
        // The drawn-over-apps popup needs overlay permission.
        ShadowSettings.setCanDrawOverlays(true)
        answer(SHOW_OVERLAY)
        screenIncomingCall("+15550100")
        // singleOrNull keeps polling until exactly one window is added, since the overlay is added
        // from a post to the main thread.
        val popup = awaitOnMain("overlay") { windowManager.views.singleOrNull() }
        // The name field shows the formatted number from the server, while the event below carries
        // the dialed number.
        assertEquals("+1 555-0100", popup.findViewById<TextView>(R.id.cs_name).text.toString())
        assertEquals("Likely scam", popup.findViewById<TextView>(R.id.cs_label).text.toString())
        assertEquals("Checked by tests", popup.findViewById<TextView>(R.id.cs_footer_label).text.toString())
        val shown = body(event("on_call_overlay"))
        assertEquals("+15550100", shown["phoneNumber"]!!.jsonPrimitive.content)
        assertEquals("incoming", shown["callDirection"]!!.jsonPrimitive.content)

        popup.findViewById<View>(R.id.cs_close).performClick()
        // Closing removes the window as part of the click itself, before the dismiss event is
        // awaited.
        assertTrue(windowManager.views.isEmpty())
        event("on_call_overlay_dismiss_click")

        screenIncomingCall("+15550100")
        awaitOnMain("second overlay") { windowManager.views.singleOrNull() }
        // OFFHOOK counts as answered: the telephony callback removes the overlay and reports
        // call_answered.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        awaitOnMain("overlay gone on answer") { windowManager.views.isEmpty().takeIf { it } }
        event("call_answered")

        // Set back to ringing before the third call.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        screenIncomingCall("+15550100")
        awaitOnMain("third overlay") { windowManager.views.singleOrNull() }
        // IDLE counts as ended and reports call_ended.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        awaitOnMain("overlay gone on end") { windowManager.views.isEmpty().takeIf { it } }
        event("call_ended")
        // One on_call_overlay event per popup shown, three in total.
        assertEquals(3, events("on_call_overlay").size)
    }

    @Test
    fun whenLockedWithoutOverlaysTheNotificationOpensThePopupUntilAnswered() {
        // Without overlay permission and with the keyguard locked, the verdict turns into a
        // notification whose full-screen intent opens CallerIdLockscreenActivity.
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        answer(SHOW_OVERLAY)
        screenIncomingCall("+15550100")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = notifications.allNotifications.single()
        assertEquals("Likely scam", notification.extras.getString("android.title"))
        val intent = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(CallerIdLockscreenActivity::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(CallerIdLockscreenActivity::class.java, intent).setup()
        val activity = controller.get()
        assertEquals("+1 555-0100", activity.findViewById<TextView>(R.id.cs_name).text.toString())
        assertEquals("Ohio", activity.findViewById<TextView>(R.id.cs_location).text.toString())
        // Answering finishes the activity, and destroying it removes the notification.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        controller.destroy()
        assertTrue(notifications.allNotifications.isEmpty())

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // A new launch with the same intent while ringing; here the close button alone finishes
        // it.
        val closed = Robolectric.buildActivity(CallerIdLockscreenActivity::class.java, intent).setup().get()
        closed.findViewById<View>(R.id.cs_close).performClick()
        assertTrue(closed.isFinishing)
    }

    @Test
    fun theBinderFallsBackForMissingTextsAndLoadsPngAndSvgImages() {
        // The binder is tested on its own, on a popup inflated with the same theme and layout the
        // overlay uses.
        val popup = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_GuardioCallScreening))
            .inflate(R.layout.cs_overlay_popup, null)
        val scope = CoroutineScope(Dispatchers.Main)
        CallerIdOverlayBinder.bind(popup, Intent()
            .putExtra("CALLER_ID", "+15550100")
            .putExtra("FOOTER_ATTRIBUTION_TEXT", " ")
            .putExtra("STATUS_ICON_URL", server.url("/icon.png").toString())
            .putExtra("FOOTER_LOGO_URL", server.url("/logo.svg").toString()), scope)
        // A footer text that is only a blank falls back to the cs_identify_call_by string, and a
        // missing location hides its row.
        assertEquals(app.getString(R.string.cs_identify_call_by), popup.findViewById<TextView>(R.id.cs_footer_label).text.toString())
        assertEquals(View.GONE, popup.findViewById<View>(R.id.cs_location).visibility)
        // Images load asynchronously: the PNG ends up as a BitmapDrawable and the SVG as a
        // PictureDrawable.
        awaitOnMain("PNG status icon") { popup.findViewById<ImageView>(R.id.cs_status_icon).drawable as? BitmapDrawable }
        awaitOnMain("SVG logo") { popup.findViewById<ImageView>(R.id.cs_logo).drawable as? PictureDrawable }

        // Binding again on the same view with other extras: no logo URL hides the logo, a location
        // shows its row, and no caller id leaves the name empty.
        CallerIdOverlayBinder.bind(popup, Intent().putExtra("CALLER_LOCATION", "Ohio"), scope)
        assertEquals(View.GONE, popup.findViewById<View>(R.id.cs_logo).visibility)
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.cs_location).visibility)
        assertEquals("", popup.findViewById<TextView>(R.id.cs_name).text.toString())
    }

    @Test
    fun eventsGoWithTheCookieAndAreSkippedWithoutAUrlOrCredentials() {
        // The event is built without a direction, but the exact body below carries incoming.
        CallEventsClient(app).send(CallProtectionEvent("call_ended", 42L, "call-1", "+15550100"))
        val request = event("call_ended")
        assertEquals("uid=u1; salt=s1", request.headers["Cookie"])
        assertEquals(
            """{"eventName":"call_ended","eventTime":42,"clientCallId":"call-1","phoneNumber":"+15550100","callDirection":"incoming"}""",
            request.body!!.utf8(),
        )

        // The next two sends lack, first, credentials and then a server URL; neither should reach
        // the server.
        SharedPreferences(app).clear()
        saveIdentifiers(mapOf("serverURL" to server.url("/").toString()))
        CallEventsClient(app).send(CallProtectionEvent("call_ended", 43L))
        SharedPreferences(app).clear()
        saveIdentifiers(mapOf("uid" to "u1", "salt" to "s1"))
        CallEventsClient(app).send(CallProtectionEvent("call_ended", 44L))
        // A fixed wait, because a send that is skipped leaves nothing to poll for. Only the first
        // call_ended may be on record.
        Thread.sleep(300)
        assertEquals(1, events("call_ended").size)
        // No other path was requested, so the skipped sends did not go anywhere else.
        assertFalse(received.any { it.url.encodedPath != "/comm/call_protection/events" })
    }
}
