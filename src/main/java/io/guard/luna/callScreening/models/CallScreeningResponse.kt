/*
 * Holds a serializable call-screening decision and converts it into the platform's
 * CallScreeningService.CallResponse; every field defaults to null or false, so keys missing from
 * the serialized form decode to a decision that neither disallows, rejects nor silences the call.
 */
package io.guard.luna.callScreening.models

import android.telecom.CallScreeningService
import kotlinx.serialization.Serializable

@Serializable
data class CallScreeningResponse(
    val callComposerAttachmentsToShow: Int? = null,
    val callerId: String? = null,
    val callerLabel: String? = null,
    val callerLocation: String? = null,
    val statusIconUrl: String? = null,
    val footerLogoUrl: String? = null,
    val footerAttributionText: String? = null,
    val disallowCall: Boolean = false,
    val identifyCall: Boolean = false,
    val rejectCall: Boolean = false,
    val silenceCall: Boolean = false,
    val skipCallLog: Boolean = false,
    val skipNotification: Boolean = false,
) {
    /**
     * Sets the five boolean flags unconditionally on a fresh builder, then adds the attachment
     * count only when one was supplied.
     */
    fun toCallScreenServiceResponse(): CallScreeningService.CallResponse {
        val builder = CallScreeningService.CallResponse.Builder()
            .setDisallowCall(disallowCall)
            .setRejectCall(rejectCall)
            .setSkipCallLog(skipCallLog)
            .setSkipNotification(skipNotification)
            .setSilenceCall(silenceCall)
        // When the count is null the setter is skipped, so the builder keeps its own default
        // instead of being given a value.
        if(callComposerAttachmentsToShow != null) {
            builder.setCallComposerAttachmentsToShow(callComposerAttachmentsToShow)
        }
        return builder.build()
    }
}
