/*
 * Exposes MixpanelSessionReplayView to React Native. Each element gets a new view, and the
 * "sensitive" prop is forwarded to that view so it can register itself as sensitive or safe with
 * session replay.
 */
package com.zenmetec

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

@ReactModule(name = MixpanelSessionReplayViewManager.REACT_CLASS)
class MixpanelSessionReplayViewManager : ViewGroupManager<MixpanelSessionReplayView>() {

    override fun getName(): String = REACT_CLASS

    companion object {
        const val REACT_CLASS = "MixpanelSessionReplayView"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): MixpanelSessionReplayView =
        MixpanelSessionReplayView(reactContext)

    @ReactProp(name = "sensitive")
    fun setSensitive(view: MixpanelSessionReplayView, sensitive: Boolean) {
        println("MixpanelSessionReplayView - setSensitive called with value: $sensitive for view: $view")
        // The view ignores a value equal to its current one, which starts as false, so an initial
        // false registers nothing.
        view.setSensitive(sensitive)
    }
}
