/*
 * Serializable optional logo URL and attribution text; either field is null when omitted.
 */
package io.guard.luna.callScreening.models

import kotlinx.serialization.Serializable

@Serializable
data class FooterPayload(
    val logoUrl: String? = null,
    val attributionText: String? = null
)
