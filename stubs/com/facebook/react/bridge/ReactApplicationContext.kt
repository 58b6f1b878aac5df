// Stand-in for React Native (com.facebook.react.bridge), not served here.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactApplicationContext(base: Context) : ContextWrapper(base)

interface NativeModule
