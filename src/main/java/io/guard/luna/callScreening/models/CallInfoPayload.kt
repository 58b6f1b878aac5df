package io.guard.luna.callScreening.models

import kotlinx.serialization.Serializable

/**
 * Call information payload; every field is optional and defaults to null.
 *
 * - [status]      — call status label
 * - [phoneNumber] — display-formatted phone number
 * - [location]    — caller location
 * - [statusIcon]  — identifier for the UI badge
 */
@Serializable
data class CallInfoPayload(
    val status: String? = null,
    val phoneNumber: String? = null,
    val location: String? = null,
    val statusIcon: String? = null
)
