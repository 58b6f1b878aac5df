/*
 * Checks the stored server URL and credentials on the caller's thread, then serializes and posts
 * each event on an IO coroutine with a new HttpClient for every send. send returns at once. An
 * event is dropped, with a log line, when either the URL or the credentials are missing, and also
 * when encoding or posting throws.
 */
package io.guard.luna.callScreening.analytics

import android.content.Context
import android.util.Log
import io.guard.luna.callScreening.infrastructures.network.HttpClient
import io.guard.luna.callScreening.models.CallProtectionEvent
import io.guard.luna.callScreening.utils.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

private const val EVENTS_PATH = "/comm/call_protection/events"
private const val TAG = "CallEventsClient"

/**
 * Fire-and-forget client that ships [CallProtectionEvent]s to
 * `POST {serverURL}/comm/call_protection/events`, authenticated with a
 * `Cookie: uid=…; salt=…` header.
 *
 * Errors are logged + swallowed, since events are best-effort.
 */
class CallEventsClient(context: Context) {
    private val prefs: SharedPreferences =
        SharedPreferences(context.applicationContext)
    /**
     * SupervisorJob keeps one failed send from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json {
        // encodeDefaults writes properties still at their default values into the body;
        // ignoreUnknownKeys affects decoding only.
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    fun send(event: CallProtectionEvent) {
        // Read on every send, so identifiers saved later are picked up without recreating the
        // client.
        val serverURL = prefs.getServerURL()

        if (serverURL.isNullOrBlank()) {
            Log.w(TAG, "[Call Protection] skip event ${event.eventName} — no serverURL")
            return
        }

        // The return inside run exits send itself, so nothing is launched.
        val headers = buildAuthHeaders() ?: run {
            Log.w(TAG, "[Call Protection] skip event ${event.eventName} — no credentials")
            return
        }

        // serverURL and headers are captured before launch, so the coroutine uses the values
        // checked above.
        scope.launch {
            try {
                val body = json.encodeToString(
                    CallProtectionEvent.serializer(),
                    event,
                )
                Log.i(
                    TAG,
                    "[Call Protection] sending event ${event.eventName} clientCallId=${event.clientCallId}",
                )
                val client = HttpClient(serverURL, headers)
                client.post(EVENTS_PATH, body)
            } catch (throwable: Throwable) {
                Log.w(TAG, "[Call Protection] failed sending event ${event.eventName}", throwable)
            }
        }
    }

    private fun buildAuthHeaders(): Map<String, String>? {
        val uid = prefs.getUid()
        val salt = prefs.getSalt()

        // Both values are required, and a blank value counts as missing.
        if (uid.isNullOrBlank() || salt.isNullOrBlank()) return null
        // With uid "a" and salt "b" the header value is "uid=a; salt=b".
        return mapOf("Cookie" to "uid=$uid; salt=$salt")
    }
}
