/*
 * Serializable action string plus a payload; an omitted payload defaults to a no-argument
 * CallScreenApiPayload.
 */
package io.guard.luna.callScreening.models

import kotlinx.serialization.Serializable

@Serializable
data class CallScreenApiAction(
    val action: String,
    val payload: CallScreenApiPayload = CallScreenApiPayload()
)
