/*
 * Settings payload: recording has no default, so decoding fails without it, while a missing
 * sdk_config decodes as null.
 */
package com.mixpanel.android.sessionreplay.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SettingsResponse(
    val recording: RecordingSettings,
    @SerialName("sdk_config")
    val sdkConfig: SdkConfigWrapper? = null
)
