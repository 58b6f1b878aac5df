/*
 * Serializable holder for a phone number, SIM and network country codes, a client call id and
 * direction.
 */
package io.guard.luna.callScreening.models

import kotlinx.serialization.Serializable

@Serializable
data class CallScreeningRequest(
    val phoneNumber: String,
    val simCountryIso: String,
    val networkCountryIso: String,
    val clientCallId: String,
    val callDirection: String
)
