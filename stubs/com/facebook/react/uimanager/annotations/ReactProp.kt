// Stand-in for React Native (com.facebook.react.uimanager.annotations), not served here.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactProp(val name: String)
