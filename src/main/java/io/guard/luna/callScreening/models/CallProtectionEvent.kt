/*
 * Serializable call event record; only the name and time are required, and the direction defaults
 * to "incoming".
 */
package io.guard.luna.callScreening.models

import kotlinx.serialization.Serializable

@Serializable
data class CallProtectionEvent(
    val eventName: String,
    val eventTime: Long,
    val clientCallId: String? = null,
    val phoneNumber: String? = null,
    val callDirection: String = "incoming",
)
