/*
 * Keeps a set whose items each drop out a fixed time after they were added. Each item maps to its
 * own pending removal task on a single-thread scheduler, and map membership is what counts as
 * being in the set. addOrContains is the public entry point: it adds an item only when it is
 * absent.
 */
package io.guard.luna.browsingProtection.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ExpiringSet<T>(private val duration: Long, private val timeUnit: TimeUnit) {
    /**
     * Key presence is the set membership; the value is the scheduled removal, kept so it can be
     * cancelled.
     */
    private val map: ConcurrentHashMap<T, ScheduledFuture<*>> = ConcurrentHashMap()
    private val executor: ScheduledExecutorService =
        Executors.newScheduledThreadPool(1)

    private fun add(item: T) {
        // If the item already exists, cancel its existing timer
        map[item]?.cancel(false)

        // Schedule a new timer to remove the item after the specified duration
        val future = executor.schedule({
            remove(item)
        }, duration, timeUnit)

        map[item] = future
    }

    private fun remove(item: T) {
        map[item]?.cancel(false)

        map.remove(item)
    }

    fun contains(item: T): Boolean {
        return map.containsKey(item)
    }

    /**
     * Returns true if the item was already present, and does not restart its timer. Returns false
     * after adding it. With duration 5 and SECONDS, a repeat within 5 s gives true, and a repeat
     * after expiry gives false again.
     */
    fun addOrContains(item: T): Boolean {
        val result = contains(item)
        if (!result) {
            add(item)
        }
        return result
    }
}
