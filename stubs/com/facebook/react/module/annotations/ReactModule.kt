// Stand-in for React Native (com.facebook.react.module.annotations), not served here.
package com.facebook.react.module.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactModule(val name: String)
