/*
 * Test helpers that act as the telecom service. screenIncomingCall binds the app's screening
 * service through onBind, gives it a ringing incoming call through the binder interface, and waits
 * for the response the service sends back. While it waits, awaitOnMain keeps the main looper
 * running so that posted work can finish.
 */
package io.guard.luna.callScreening

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import io.guard.luna.callScreening.services.callscreening.GuardioCallScreeningService
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [probe] gives a value, as the app's main thread would. */
fun <T> awaitOnMain(what: String, probe: () -> T?): T {
    // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, which gives work on other
    // threads time to post back.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        // A null from probe means not yet; the first non-null value ends the wait and is returned.
        probe()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Telecom's part: binds the screening service and screens an incoming call from [number]. */
fun screenIncomingCall(number: String): CallScreeningService.ParcelableCallResponse {
    val service = Robolectric.buildService(GuardioCallScreeningService::class.java).create().get()
    // A blocking queue carries the response from the adapter callback to the polling loop in
    // awaitOnMain.
    val responses = LinkedBlockingQueue<CallScreeningService.ParcelableCallResponse>()
    val adapter = object : ICallScreeningAdapter.Stub() {
        override fun onScreeningResponse(callId: String?, component: ComponentName?, response: CallScreeningService.ParcelableCallResponse) {
            responses += response
        }
    }
    val call = ParcelableCall.ParcelableCallBuilder()
        .setId("telecom-1")
        .setState(Call.STATE_RINGING)
        .setHandle(Uri.fromParts("tel", number, null))
        .setCallDirection(Call.Details.DIRECTION_INCOMING)
        .setCannedSmsResponses(emptyList())
        .setChildCallIds(emptyList())
        .setConferenceableCallIds(emptyList())
        .createParcelableCall()
    // Goes through onBind and the binder stub, as the system does, instead of calling the
    // service's method directly.
    ICallScreeningService.Stub.asInterface(service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE))).screenCall(adapter, call)
    return awaitOnMain("screening response") { responses.poll() }
}
