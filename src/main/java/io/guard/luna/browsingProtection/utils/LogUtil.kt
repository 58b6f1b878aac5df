/*
 * Thin wrappers over android.util.Log that write every message at the chosen level under the
 * single tag TAG.
 */
package io.guard.luna.browsingProtection.utils

import android.util.Log

object LogUtil {
    const val TAG = "ShieldA11Y"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun v(message: String) {
        Log.v(TAG, message)
    }
}
