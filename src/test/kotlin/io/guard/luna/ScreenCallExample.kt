/*
 * Runs one screened call from end to end and prints each stage instead of asserting. It starts a
 * local call-protection server from a directory file, installs the Expo modules on a Robolectric
 * activity, grants what the modules would ask for, screens one incoming call through the telecom
 * binder, and prints the response flags, the popup texts and the events the server received.
 * System properties choose the number, the locked state and the directory file. When locked,
 * overlays are refused, and the run reads the lock-screen notification and its activity instead of
 * the drawn overlay. It ends by setting the sensitive prop on the session-replay view.
 */
package io.guard.luna

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.role.RoleManager
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import callprotection.CallProtectionServer
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.mixpanel.android.sessionreplay.MPSessionReplay
import com.zenmetec.MixpanelSessionReplayPackage
import expo.modules.kotlin.AppContext
import io.guard.luna.callScreening.R
import io.guard.luna.callScreening.screenIncomingCall
import io.guard.luna.callScreening.services.calleridoverlay.CallerIdLockscreenActivity
import java.io.File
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
 * The start: plays the hosts' part (Expo, telecom, React Native) around the app's own code.
 *   mvn -B test -Dtest=ScreenCallExample -Dnumber=+15550100 [-Dlocked=true] [-Ddirectory=FILE]
 */
@RunWith(RobolectricTestRunner::class)
class ScreenCallExample {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Joins the texts of the visible popup fields with " | ", in the order label, name, location,
     * footer. Hidden fields, such as a location row the binder hid, are left out.
     */
    private fun texts(popup: View) = listOf(R.id.cs_label, R.id.cs_name, R.id.cs_location, R.id.cs_footer_label)
        .map { popup.findViewById<TextView>(it) }
        .filter { it.visibility == View.VISIBLE }
        .joinToString(" | ") { it.text }

    /**
     * Prints a Bundle as {key=value, ...} with the keys sorted, so the output is stable from run
     * to run. It recurses into nested Bundles, such as the permissions bundle inside getState.
     */
    private fun show(bundle: Bundle): String =
        bundle.keySet().sorted().joinToString(", ", "{", "}") { key -> "$key=" + bundle.get(key).let { if (it is Bundle) show(it) else it } }

    @Test
    fun screenACall() {
        val number = System.getProperty("number") ?: "+15550100"
        val locked = System.getProperty("locked") == "true"
        // use closes the server when the run finishes, even if a step throws.
        CallProtectionServer(File(System.getProperty("directory") ?: "stubs/callprotection/directory.json")).use { server ->
            println("call-protection server: ${server.url}")

            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val expo = AppContext(app).apply {
                currentActivity = activity
                installModules(File("expo-module.config.json"))
            }
            // Points the module at the local server. With no serverURL stored, screening sends no
            // request and lets the call through.
            expo.callAsync("CallScreening", "setIdentifiers", mapOf("uid" to "example-uid", "salt" to "example-salt", "serverURL" to server.url))
            // What the user granted through the module's requests.
            shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            // Overlays are allowed only when the device is not locked, so each run takes one of
            // the two popup paths below.
            ShadowSettings.setCanDrawOverlays(!locked)
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)
            // The overlay stays up only while the state is RINGING; OFFHOOK or IDLE removes it.
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING)
            println("CallScreening.getState: ${show(expo.callAsync("CallScreening", "getState").value as Bundle)}")

            // Screening goes through the service's binder interface and waits, with the main
            // looper running, until the response comes back.
            val response = screenIncomingCall(number)
            println("screened $number: disallow=${response.shouldDisallowCall()} reject=${response.shouldRejectCall()} " +
                "silence=${response.shouldSilenceCall()} skipCallLog=${response.shouldSkipCallLog()} skipNotification=${response.shouldSkipNotification()}")

            // firstOrNull lets the run continue when no notification was posted.
            val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()
            if (locked && notification != null) {
                println("lock-screen notification: ${notification.extras.getCharSequence("android.title")} / ${notification.extras.getCharSequence("android.text")}")
                // The full-screen intent is what the system would fire on a locked device.
                // Building the activity from it here gives the popup the user would see.
                val intent = shadowOf(notification.fullScreenIntent).savedIntent
                val activity = Robolectric.buildActivity(CallerIdLockscreenActivity::class.java, intent).setup().get()
                println("lock-screen popup: ${texts(activity.window.decorView)}")
            }
            // The overlay is added from a post to the main thread, so the looper must run before
            // the window manager holds the view.
            shadowOf(Looper.getMainLooper()).idle()
            // Finds the overlay among all windows by its close button and takes the newest match.
            val overlay = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.lastOrNull { it.findViewById<View?>(R.id.cs_close) != null }
            if (!locked) println("caller-id overlay: ${overlay?.let { texts(it) } ?: "none"}")

            // The events go out on their own threads; give them a moment to arrive.
            Thread.sleep(500)
            // Only events that arrived during the pause above are printed.
            server.events.forEach { println("event received by the server: $it") }

            // This part does not depend on the call. It only shows whether the sensitive prop
            // reached MPSessionReplay.
            val manager = MixpanelSessionReplayPackage().createViewManagers(ReactApplicationContext(app))
                .single { it.getName() == "MixpanelSessionReplayView" }
            val view = manager.createView(ThemedReactContext(app))
            manager.updateProperties(view, mapOf("sensitive" to true))
            println("session replay: MixpanelSessionReplayView sensitive=${view in MPSessionReplay.getInstance()!!.sensitiveViews}")
        }
    }
}
