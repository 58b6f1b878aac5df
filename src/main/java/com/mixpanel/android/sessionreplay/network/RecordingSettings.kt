package com.mixpanel.android.sessionreplay.network

import kotlinx.serialization.Serializable

/**
 * The "recording" section of [SettingsResponse]; none of its keys are read.
 */
@Serializable
internal class RecordingSettings
