// Stand-in for Mixpanel session replay (MPSessionReplay), not served here: the app's one instance
// keeps which views are masked (sensitive) or shown (safe) in recordings.
package com.mixpanel.android.sessionreplay

import android.view.View
import java.util.Collections
import java.util.WeakHashMap

class MPSessionReplay private constructor() {
    val sensitiveViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
    val safeViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    fun addSensitiveView(view: View) {
        safeViews.remove(view)
        sensitiveViews.add(view)
    }

    fun addSafeView(view: View) {
        sensitiveViews.remove(view)
        safeViews.add(view)
    }

    companion object {
        private val instance = MPSessionReplay()

        fun getInstance(): MPSessionReplay? = instance
    }
}
