/*
 * Pairs an optional SdkConfig with an optional error string, each null when its key is absent.
 */
package com.mixpanel.android.sessionreplay.network

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkConfigWrapper(
    val config: SdkConfig? = null,
    val error: String? = null
)
