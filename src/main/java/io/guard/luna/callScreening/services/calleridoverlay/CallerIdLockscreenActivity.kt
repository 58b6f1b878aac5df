/*
 * Shows an incoming caller's details in a popup above the lock screen and closes it once the call
 * is answered or ends. onCreate wakes the screen, lets the window appear over the keyguard, and
 * builds a full-screen frame around the popup. It then hands the popup, the launch intent and the
 * activity's coroutine scope to CallerIdOverlayBinder, and registers a telephony callback that
 * finishes the task when the call leaves the ringing state. buildContent must run before binding
 * because it is what stores popupView. onDestroy unregisters the callback, cancels the scope's
 * pending work and removes the notification with LOCKSCREEN_NOTIFICATION_ID.
 */
package io.guard.luna.callScreening.services.calleridoverlay

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.util.Log
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import io.guard.luna.callScreening.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val TAG = "CallerIdLockscreenActivity"

/**
 * onDestroy cancels the notification with this id, so whatever posts it must use the same value.
 */
const val LOCKSCREEN_NOTIFICATION_ID = 4712

class CallerIdLockscreenActivity : Activity() {

    /**
     * This is null until buildContent assigns it, and onNewIntent binds new extras into it.
     */
    private var popupView: View? = null
    private var telephonyManager: TelephonyManager? = null
    private var telephonyCallback: TelephonyCallback? = null

    /**
     * With a SupervisorJob, one failed image-load child does not cancel the others, and onDestroy
     * cancels them all together.
     */
    private val activityJob = SupervisorJob()
    private val activityScope = CoroutineScope(activityJob + Dispatchers.Main)

    /**
     * API 31 is needed for the TelephonyCallback registration that listenForCallEnd performs.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setShowWhenLocked(true)
        setTurnScreenOn(true)

        // These flags repeat the two setters above through the window-flag API and also keep the
        // screen lit while the popup is up.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )

        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // The keyguard is dismissed only when it is locked without a PIN, pattern or password; on
        // a secure device it stays, and the popup shows over it.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked && !keyguardManager.isDeviceSecure) {
            keyguardManager.requestDismissKeyguard(this, null)
        }

        setContentView(buildContent())

        val view = popupView ?: return
        CallerIdOverlayBinder.bind(view, intent, activityScope)
        listenForCallEnd()
        Log.i(TAG, "[Call Screening] lockscreen activity created")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent return the newest caller extras, and
        // rebinding overwrites the popup's text in place.
        setIntent(intent)
        popupView?.let { CallerIdOverlayBinder.bind(it, intent, activityScope) }
    }

    private fun buildContent(): View {
        val root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }

        val view = layoutInflater.inflate(R.layout.cs_overlay_popup, root, false)
        val metrics = resources.displayMetrics
        // This turns 16 dp into pixels; at density 2.75, for example, it gives 44 px.
        val margin = (16 * metrics.density).toInt()
        // Full width minus side margins; topMargin places the popup just below
        // the vertical middle of the screen.
        val popupParams = FrameLayout.LayoutParams(
            metrics.widthPixels - margin * 2,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = margin
            // On a screen 2400 px tall, for example, this gives a top margin of 1320 px.
            topMargin = (metrics.heightPixels * 0.55f).toInt()
        }
        root.addView(view, popupParams)

        view.findViewById<View>(R.id.cs_close).setOnClickListener {
            Log.i(TAG, "[Call Screening] lockscreen overlay dismissed by user")
            finishAndRemoveTask()
        }

        popupView = view
        return root
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun listenForCallEnd() {
        val manager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        telephonyManager = manager

        val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) {
                val label = when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> "IDLE"
                    TelephonyManager.CALL_STATE_RINGING -> "RINGING"
                    TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
                    else -> "UNKNOWN($state)"
                }
                Log.d(TAG, "[Call Screening] lockscreen call state — state=$label")
                // RINGING keeps the popup up, while IDLE (call ended) and OFFHOOK (call answered)
                // close it.
                if (state == TelephonyManager.CALL_STATE_IDLE ||
                    state == TelephonyManager.CALL_STATE_OFFHOOK
                ) {
                    finishAndRemoveTask()
                }
            }
        }

        telephonyCallback = callback
        // Using the main executor delivers state changes on the UI thread, where
        // finishAndRemoveTask is called.
        manager.registerTelephonyCallback(mainExecutor, callback)
    }

    override fun onDestroy() {
        // The callback is unregistered first so it cannot fire after the activity is gone.
        telephonyCallback?.let { telephonyManager?.unregisterTelephonyCallback(it) }
        telephonyCallback = null
        // Cancelling the job stops image loads that would otherwise write into destroyed views.
        activityJob.cancel()
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(LOCKSCREEN_NOTIFICATION_ID)
        Log.d(TAG, "[Call Screening] lockscreen activity destroyed")
        super.onDestroy()
    }
}
