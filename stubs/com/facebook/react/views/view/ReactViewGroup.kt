// Stand-in for React Native (com.facebook.react.views.view), not served here: the host lays its
// children out itself.
package com.facebook.react.views.view

import android.content.Context
import android.view.ViewGroup

open class ReactViewGroup(context: Context) : ViewGroup(context) {
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit
}
