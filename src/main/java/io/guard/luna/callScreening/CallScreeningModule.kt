package io.guard.luna.callScreening

/**
 * Each flow has its own request code, so its result can be told apart in the activity callbacks.
 */
private const val REQUEST_CODE_CALL_SCREENING_ROLE = 7421
private const val REQUEST_CODE_DRAW_OVERLAYS = 7422
private const val REQUEST_CODE_PHONE_STATE = 7423
private const val TAG = "CallScreeningModule"
