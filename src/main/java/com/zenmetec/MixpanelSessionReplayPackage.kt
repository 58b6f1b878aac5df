/*
 * Gives React Native no native modules and one view manager, a new
 * MixpanelSessionReplayViewManager on each createViewManagers call, which is what puts the
 * MixpanelSessionReplayView component on the JavaScript side.
 */
package com.zenmetec

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands React Native the MixpanelSessionReplayView component's manager.
 */
class MixpanelSessionReplayPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(MixpanelSessionReplayViewManager())
}
