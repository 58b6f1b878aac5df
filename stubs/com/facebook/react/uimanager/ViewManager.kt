// Stand-in for React Native (com.facebook.react.uimanager), not served here. It does the host's
// part for a component: makes its view and applies JS props by their @ReactProp names.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.uimanager.annotations.ReactProp

class ThemedReactContext(base: Context) : ContextWrapper(base)

abstract class ViewManager<T : View, C> {
    abstract fun getName(): String

    protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

    fun createView(reactContext: ThemedReactContext): T = createViewInstance(reactContext)

    fun updateProperties(view: View, props: Map<String, Any?>) {
        javaClass.methods.forEach { method ->
            val prop = method.getAnnotation(ReactProp::class.java) ?: return@forEach
            if (props.containsKey(prop.name)) method.invoke(this, view, props[prop.name])
        }
    }
}

abstract class ViewGroupManager<T : ViewGroup> : ViewManager<T, Any>()
