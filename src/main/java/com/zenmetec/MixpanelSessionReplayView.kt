package com.zenmetec

import android.content.Context
import com.facebook.react.views.view.ReactViewGroup
import com.mixpanel.android.sessionreplay.MPSessionReplay

///
/// As we run in react native, we need to wrap the view to allow ability to call addSensitiveView / addSafeView when sensitivity is set
///
class MixpanelSessionReplayView(context: Context) : ReactViewGroup(context) {
    private var isSensitive: Boolean = false

    fun setSensitive(sensitive: Boolean) {
        // Starts false, so an initial false never calls addSafeView; only real changes reach the
        // replay instance.
        if (isSensitive == sensitive) return // no change
        isSensitive = sensitive
        updateViewSensitivity()
    }

    private fun updateViewSensitivity() {
        // With no instance, the flag is kept but never registered.
        MPSessionReplay.getInstance()?.let { instance ->
            if (isSensitive) {
                instance.addSensitiveView(this)
            } else {
                instance.addSafeView(this)
            }
        }
    }
}
