// Stand-in for React Native (com.facebook.react.modules.core), not served here: the app's
// activity implements it and hands permission results to the listener.
package com.facebook.react.modules.core

fun interface PermissionListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}

interface PermissionAwareActivity {
    fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener)
}
