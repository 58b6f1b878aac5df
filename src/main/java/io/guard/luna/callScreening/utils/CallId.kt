package io.guard.luna.callScreening.utils

import java.util.UUID

/**
 * Returns a fresh random call id per invocation.
 */
fun generateCallId(): String = UUID.randomUUID().toString()
