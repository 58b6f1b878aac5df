/*
 * Decodes a list of command entries and folds them into one CallScreeningResponse. Each flag is
 * true when any command carries the matching action string. Overlay text and image URLs come only
 * from the first show_overlay command.
 */
package io.guard.luna.callScreening.models

import kotlinx.serialization.Serializable

@Serializable
data class CallScreenApiResponse(
    val cmds: List<CallScreenApiAction> = emptyList()
) {
    fun toScreeningResponse(): CallScreeningResponse {
        // Later show_overlay entries are ignored. With none, every caller and footer field stays
        // null and identifyCall is false.
        val showOverlay = cmds.firstOrNull { it.action == "show_overlay" }
        // Order and duplicates don't change the flags: two silence_call entries give the same true
        // as one.
        val isSilent = cmds.any { it.action == "silence_call" }
        val isBlocked = cmds.any { it.action == "block_call" }
        val isRejected = cmds.any { it.action == "reject_call" }
        val skipCallLog = cmds.any { it.action == "skip_call_log" }
        val skipNotification = cmds.any { it.action == "skip_notification" }

        return CallScreeningResponse(
            callerId = showOverlay?.payload?.callInfo?.phoneNumber,
            callerLabel = showOverlay?.payload?.callInfo?.status,
            callerLocation = showOverlay?.payload?.callInfo?.location,
            statusIconUrl = showOverlay?.payload?.callInfo?.statusIcon,
            footerLogoUrl = showOverlay?.payload?.footer?.logoUrl,
            footerAttributionText = showOverlay?.payload?.footer?.attributionText,
            disallowCall = isBlocked,
            identifyCall = showOverlay != null,
            rejectCall = isRejected,
            silenceCall = isSilent,
            skipCallLog = skipCallLog,
            skipNotification = skipNotification
        )
    }
}
