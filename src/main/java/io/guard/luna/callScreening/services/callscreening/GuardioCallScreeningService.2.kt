package io.guard.luna.callScreening.services.callscreening

/**
 * File-private, so other files can declare their own TAG.
 */
private const val TAG = "GuardioCallScreeningService"
private const val LOCKSCREEN_CHANNEL_ID = "guardio_caller_id_lockscreen"
