/*
 * Screens each call the telecom system hands over by posting the number, SIM and network country
 * codes, a generated call id and the direction to a stored server URL, then answers the system
 * with the server's verdict. onScreenCall returns at once and does the network work on a shared IO
 * coroutine scope. A missing URL, an empty body or any thrown error falls back to allowing the
 * call. When the server asks to identify the caller, details go either to an overlay controller
 * (if drawing over apps is allowed) or to a full-screen notification that opens a lockscreen
 * activity (if the device is locked). Rejected calls are also reported as events, and every answer
 * goes back through respondSafely.
 */
package io.guard.luna.callScreening.services.callscreening

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

import androidx.core.app.NotificationCompat

import io.guard.luna.callScreening.R
import io.guard.luna.callScreening.analytics.CallEventsClient
import io.guard.luna.callScreening.infrastructures.network.HttpClient
import io.guard.luna.callScreening.models.CallProtectionEvent
import io.guard.luna.callScreening.models.CallProtectionEventName
import io.guard.luna.callScreening.models.CallScreenApiResponse
import io.guard.luna.callScreening.models.CallScreeningRequest
import io.guard.luna.callScreening.models.CallScreeningResponse
import io.guard.luna.callScreening.services.calleridoverlay.CallerIdLockscreenActivity
import io.guard.luna.callScreening.services.calleridoverlay.CallerIdOverlayController
import io.guard.luna.callScreening.utils.SharedPreferences
import io.guard.luna.callScreening.utils.generateCallId
import io.guard.luna.callScreening.utils.readSimInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class GuardioCallScreeningService : CallScreeningService() {

    /**
     * Caller details copied from the screening response and written into intents by
     * populateCallerExtras; its nullable text fields are written as empty strings, except
     * callerId.
     */
    private data class CallerExtras(
        val clientCallId: String,
        val phoneNumber: String,
        val callDirection: String,
        val callerId: String?,
        val callerLabel: String?,
        val callerLocation: String?,
        val statusIconUrl: String?,
        val footerLogoUrl: String?,
        val footerAttributionText: String?
    )

    /**
     * Unknown keys in the server JSON are ignored, so extra fields don't make decoding throw,
     * which would land in the catch below and allow the call.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "[Call Screening] service created")
    }

    override fun onScreenCall(callDetails: Call.Details) {
        // The handle is a Uri such as tel:+15551234; schemeSpecificPart yields "+15551234". A call
        // with no handle is still screened, using the literal "unknown" as its number.
        val number = callDetails.handle?.schemeSpecificPart ?: "unknown"
        val direction = when (callDetails.callDirection) {
            Call.Details.DIRECTION_INCOMING -> "incoming"
            Call.Details.DIRECTION_OUTGOING -> "outgoing"
            else -> "unknown"
        }
        // One id ties together the request, the overlay extras and any rejection event for this
        // call.
        val clientCallId = generateCallId()

        Log.i(
            TAG,
            "[Call Screening] call received — number=$number direction=$direction clientCallId=$clientCallId"
        )

        val prefs = SharedPreferences(applicationContext)
        val endpoint: String? = prefs.getServerURL()
        // With no server configured the call is allowed right away, with no network work and no
        // coroutine.
        if (endpoint.isNullOrBlank()) {
            Log.i(TAG, "[Call Screening] missing serverURL — passing call through")
            respondSafely(callDetails, allowCallResponse())
            return
        }

        // Auth headers are built once per call from the stored uid and salt.
        val httpClient = HttpClient(endpoint, buildAuthHeaders(prefs))
        val eventsClient = CallEventsClient(applicationContext)

        // The coroutine runs on the companion scope, not the service's lifecycle, so the answer
        // reaches respondToCall after onScreenCall has returned. The SupervisorJob keeps one
        // failed screening from cancelling others running at the same time.
        screeningScope.launch {
            Log.i(TAG, "[Call Screening] screening start — number=$number serverURL=$endpoint")

            // Any failure while asking the server falls back to letting the call through.
            val screeningResponse: CallScreeningResponse = try {
                val simInfo = readSimInfo(applicationContext)
                Log.d(TAG, "[Call Screening] firing screening request — number=$number")
                val payload = json.encodeToString(
                    CallScreeningRequest.serializer(),
                    CallScreeningRequest(
                        number,
                        simInfo.simCountryIso,
                        simInfo.networkCountryIso,
                        clientCallId,
                        direction
                    )
                )
                // A null or blank body is treated as "no verdict", and the default
                // CallScreeningResponse is used.
                val raw = httpClient.post("/comm/call_protection", payload)
                if (!raw.isNullOrBlank()) {
                    Log.d(TAG, "[Call Screening] response body — $raw")
                    // Malformed JSON throws here and is caught below, giving the same default
                    // response.
                    json.decodeFromString(CallScreenApiResponse.serializer(), raw).toScreeningResponse()
                } else {
                    Log.i(TAG, "[Call Screening] empty response body — allowing call")
                    CallScreeningResponse()
                }
            } catch (err: Throwable) {
                Log.e(TAG, "[Call Screening] screening request failed — number=$number", err)
                CallScreeningResponse()
            }

            Log.i(
                TAG,
                "[Call Screening] screening response — " +
                        "callerId=${screeningResponse.callerId} " +
                        "callerLabel=${screeningResponse.callerLabel} " +
                        "identifyCall=${screeningResponse.identifyCall} " +
                        "disallowCall=${screeningResponse.disallowCall} " +
                        "rejectCall=${screeningResponse.rejectCall} " +
                        "silenceCall=${screeningResponse.silenceCall}"
            )

            val canDrawOverlays = Settings.canDrawOverlays(applicationContext)
            val keyguardManager = applicationContext.getSystemService(
                Context.KEYGUARD_SERVICE
            ) as? KeyguardManager
            val isLocked = keyguardManager?.isKeyguardLocked == true
            // An overlay needs identifyCall plus either overlay permission or a locked keyguard.
            // For example, with identifyCall true, no overlay permission and an unlocked screen,
            // nothing is shown. When both are true, the overlay wins in the branch below.
            val shouldShowOverlay = screeningResponse.identifyCall && (canDrawOverlays || isLocked)

            Log.d(
                TAG,
                "[Call Screening] overlay decision — shouldShow=$shouldShowOverlay " +
                        "identifyCall=${screeningResponse.identifyCall} " +
                        "canDrawOverlays=$canDrawOverlays isLocked=$isLocked"
            )

            if (shouldShowOverlay) {
                val extras = CallerExtras(
                    clientCallId = clientCallId,
                    phoneNumber = number,
                    callDirection = direction,
                    callerId = screeningResponse.callerId ?: number,
                    callerLabel = screeningResponse.callerLabel,
                    callerLocation = screeningResponse.callerLocation,
                    statusIconUrl = screeningResponse.statusIconUrl,
                    footerLogoUrl = screeningResponse.footerLogoUrl,
                    footerAttributionText = screeningResponse.footerAttributionText
                )
                if (canDrawOverlays) {
                    showCallerIdOverlay(extras)
                } else if (isLocked) {
                    showCallerIdLockscreen(extras)
                }
            }

            // This label only feeds the log line and follows the priority disallow, then reject,
            // then silence. The response actually sent comes from toCallScreenServiceResponse.
            val action = when {
                screeningResponse.disallowCall -> "disallow"
                screeningResponse.rejectCall -> "reject"
                screeningResponse.silenceCall -> "silence"
                else -> "allow"
            }
            Log.i(TAG, "[Call Screening] screening done — number=$number action=$action")

            // The event depends only on rejectCall, so a response with both disallowCall and
            // rejectCall set still sends it.
            if (screeningResponse.rejectCall) {
                val rejectedEvent = CallProtectionEvent(
                    CallProtectionEventName.CALL_REJECTED,
                    System.currentTimeMillis(),
                    clientCallId,
                    number,
                    direction
                )
                eventsClient.send(rejectedEvent)
            }

            // The system hears the verdict only after the overlay and event work above have
            // finished.
            respondSafely(callDetails, screeningResponse.toCallScreenServiceResponse())
        }
    }

    /**
     * respondToCall can throw once the system has unbound the service, which can happen while the
     * request is in flight. The failure is logged instead of crashing the coroutine.
     */
    private fun respondSafely(callDetails: Call.Details, response: CallScreeningService.CallResponse) {
        try {
            respondToCall(callDetails, response)
        } catch (err: Throwable) {
            Log.w(
                TAG,
                "[Call Screening] respondToCall failed — service likely already unbound",
                err
            )
        }
    }

    private fun allowCallResponse(): CallScreeningService.CallResponse {
        // A builder with no flags set yields a response that lets the call through unchanged.
        return CallScreeningService.CallResponse.Builder().build()
    }

    private fun buildAuthHeaders(prefs: SharedPreferences): Map<String, String> {
        val uid = prefs.getUid()
        val salt = prefs.getSalt()
        // Both values are required: if either is null or blank, no Cookie header is sent at all.
        if (uid.isNullOrBlank() || salt.isNullOrBlank()) {
            return emptyMap()
        }
        // For example, uid "a1" and salt "s9" give the header value "uid=a1; salt=s9".
        return mapOf("Cookie" to "uid=$uid; salt=$salt")
    }

    /**
     * These key strings are the interface with whatever reads the intent. The method changes the
     * intent passed in and returns that same intent, so callers can use either.
     */
    private fun populateCallerExtras(intent: Intent, extras: CallerExtras): Intent {
        intent.putExtra("CLIENT_CALL_ID", extras.clientCallId)
        intent.putExtra("PHONE_NUMBER", extras.phoneNumber)
        intent.putExtra("CALL_DIRECTION", extras.callDirection)
        intent.putExtra("CALLER_ID", extras.callerId)
        intent.putExtra("CALLER_LABEL", extras.callerLabel ?: "")
        intent.putExtra("CALLER_LOCATION", extras.callerLocation ?: "")
        intent.putExtra("STATUS_ICON_URL", extras.statusIconUrl ?: "")
        intent.putExtra("FOOTER_LOGO_URL", extras.footerLogoUrl ?: "")
        intent.putExtra(
            "FOOTER_ATTRIBUTION_TEXT",
            extras.footerAttributionText ?: ""
        )
        return intent
    }

    private fun showCallerIdOverlay(extras: CallerExtras) {
        Log.i(TAG, "[Call Screening] starting caller id overlay — $extras")
        // A bare Intent serves only as a carrier for the extras, since the controller receives it
        // directly.
        val serviceIntent = populateCallerExtras(Intent(), extras)
        CallerIdOverlayController.show(applicationContext, serviceIntent)
    }

    private fun showCallerIdLockscreen(extras: CallerExtras) {
        Log.i(TAG, "[Call Screening] starting lockscreen caller id — $extras")

        // Posting to a channel that doesn't exist fails on Android O and later, so the channel is
        // ensured before notify.
        ensureLockscreenChannel()

        val activityIntent = Intent(this, CallerIdLockscreenActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        populateCallerExtras(activityIntent, extras)

        // Request code 0 with FLAG_UPDATE_CURRENT means every lockscreen notification shares one
        // PendingIntent, whose extras are replaced by the latest call's.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            activityIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The full-screen intent lets the lockscreen activity launch over the keyguard. Marking
        // the notification ongoing keeps it from being swiped away. Title and text fall back to
        // string resources when the label or id is null.
        val notification = NotificationCompat.Builder(this, LOCKSCREEN_CHANNEL_ID)
            .setSmallIcon(R.drawable.cs_ic_phone)
            .setContentTitle(extras.callerLabel ?: getString(R.string.cs_overlay_notification_title))
            .setContentText(extras.callerId ?: getString(R.string.cs_overlay_notification_text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        // The fixed notification id means a second call replaces the first notification instead of
        // stacking a new one.
        notificationManager.notify(LOCKSCREEN_NOTIFICATION_ID, notification)
    }

    private fun ensureLockscreenChannel() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        // The channel is created only once. An existing channel is left as is, so changes to its
        // settings below don't reach devices that already have it.
        if (notificationManager.getNotificationChannel(LOCKSCREEN_CHANNEL_ID) != null) {
            return
        }
        val channel = NotificationChannel(
            LOCKSCREEN_CHANNEL_ID,
            getString(R.string.cs_overlay_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.cs_overlay_notification_text)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
        }
        notificationManager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        Log.d(TAG, "[Call Screening] service destroyed")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "GuardioCallScreeningService"
        private const val LOCKSCREEN_CHANNEL_ID = "guardio_caller_id_lockscreen"
        private const val LOCKSCREEN_NOTIFICATION_ID = 4712

        /**
         * Living in the companion object, this scope is shared by all service instances and is
         * never cancelled, since onDestroy doesn't touch it.
         */
        private val screeningScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
