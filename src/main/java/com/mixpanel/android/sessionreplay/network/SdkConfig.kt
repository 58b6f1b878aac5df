/*
 * Decodable SDK settings; a missing record_sessions_percent key leaves the percentage null.
 */
package com.mixpanel.android.sessionreplay.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SdkConfig(
    @SerialName("record_sessions_percent")
    val recordSessionsPercent: Double? = null
)
