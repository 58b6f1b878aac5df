/*
 * Serializable overlay content: caller details and footer, each null when absent.
 */
package io.guard.luna.callScreening.models

import kotlinx.serialization.Serializable

@Serializable
data class CallScreenApiPayload(
    val callInfo: CallInfoPayload? = null,
    val footer: FooterPayload? = null
)
