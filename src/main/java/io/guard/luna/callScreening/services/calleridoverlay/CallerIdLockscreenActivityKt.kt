package io.guard.luna.callScreening.services.calleridoverlay

/**
 * onDestroy cancels the notification by this id, so whatever posts it must use the same value.
 */
const val LOCKSCREEN_NOTIFICATION_ID = 4712
