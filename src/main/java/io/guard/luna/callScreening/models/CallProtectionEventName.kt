/*
 * String constants naming call events: answered, ended, rejected, plus the on-call overlay and its
 * dismiss click.
 */
package io.guard.luna.callScreening.models

object CallProtectionEventName {

    const val CALL_ANSWERED = "call_answered"
    const val CALL_ENDED = "call_ended"
    const val CALL_REJECTED = "call_rejected"

    const val ON_CALL_OVERLAY = "on_call_overlay"

    const val ON_CALL_OVERLAY_DISMISS_CLICK = "on_call_overlay_dismiss_click"
}
