package io.guard.luna.callScreening.services.calleridoverlay

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.annotation.RequiresApi
import io.guard.luna.callScreening.R
import io.guard.luna.callScreening.analytics.CallEventsClient
import io.guard.luna.callScreening.models.CallProtectionEvent
import io.guard.luna.callScreening.models.CallProtectionEventName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

private const val TAG = "CallerIdOverlayController"

/**
 * Caller-id popup drawn over other apps; it goes away when closed, or once the call is answered
 * or ends. One popup at a time: a newer call's popup replaces the one still shown.
 */
object CallerIdOverlayController {

    private class Shown(
        val view: View,
        val job: Job,
        val windowManager: WindowManager,
        val telephonyManager: TelephonyManager?,
        val callback: TelephonyCallback,
    )

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Touched on the main thread only. */
    private var shown: Shown? = null

    /**
     * May be called from any thread; the popup is built and added on the main thread.
     */
    fun show(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        mainHandler.post { showOnMain(appContext, intent) }
    }

    /**
     * TelephonyCallback needs API 31 (S).
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun showOnMain(context: Context, intent: Intent) {
        hide()

        val view = LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_GuardioCallScreening))
            .inflate(R.layout.cs_overlay_popup, null)
        val job = SupervisorJob()
        CallerIdOverlayBinder.bind(view, intent, CoroutineScope(job + Dispatchers.Main))

        val eventsClient = CallEventsClient(context)
        val report = { eventName: String ->
            eventsClient.send(
                CallProtectionEvent(
                    eventName,
                    System.currentTimeMillis(),
                    intent.getStringExtra("CLIENT_CALL_ID"),
                    intent.getStringExtra("PHONE_NUMBER"),
                    intent.getStringExtra("CALL_DIRECTION") ?: "incoming",
                )
            )
        }

        view.findViewById<View>(R.id.cs_close).setOnClickListener {
            Log.i(TAG, "[Call Screening] overlay dismissed by user")
            report(CallProtectionEventName.ON_CALL_OVERLAY_DISMISS_CLICK)
            hide()
        }

        // Placed as CallerIdLockscreenActivity places its popup: full width minus side margins,
        // just below the vertical middle of the screen.
        val metrics = context.resources.displayMetrics
        val margin = (16 * metrics.density).toInt()
        val params = WindowManager.LayoutParams(
            metrics.widthPixels - margin * 2,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = margin
            y = (metrics.heightPixels * 0.55f).toInt()
        }

        val windowManager = context.getSystemService(WindowManager::class.java)
        windowManager.addView(view, params)
        Log.i(TAG, "[Call Screening] overlay shown")
        report(CallProtectionEventName.ON_CALL_OVERLAY)

        val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
            override fun onCallStateChanged(state: Int) {
                // OFFHOOK means the call was answered, IDLE that it ended or was rejected; only
                // RINGING keeps the popup.
                val eventName = when (state) {
                    TelephonyManager.CALL_STATE_OFFHOOK -> CallProtectionEventName.CALL_ANSWERED
                    TelephonyManager.CALL_STATE_IDLE -> CallProtectionEventName.CALL_ENDED
                    else -> return
                }
                Log.d(TAG, "[Call Screening] overlay call state — $eventName")
                report(eventName)
                hide()
            }
        }
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        shown = Shown(view, job, windowManager, telephonyManager, callback)
        telephonyManager?.registerTelephonyCallback(context.mainExecutor, callback)
    }

    private fun hide() {
        val current = shown ?: return
        shown = null
        current.telephonyManager?.unregisterTelephonyCallback(current.callback)
        current.job.cancel()
        current.windowManager.removeView(current.view)
        Log.d(TAG, "[Call Screening] overlay removed")
    }
}
