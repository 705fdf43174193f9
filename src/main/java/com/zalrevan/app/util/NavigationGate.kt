/*
 * Debounces navigation actions: callers act only when tryAcquire returns true. Each channel name
 * gets its own gate, created on first use and shared across threads.
 */
package com.zalrevan.app.util

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Allows at most one acquire per channel within each time window. */
object NavigationGate {
    const val DETAILS = "details"
    const val PLAYER = "player"

    private val gates = ConcurrentHashMap<String, AtomicLong>()

    fun tryAcquire(channel: String = DETAILS, windowMs: Long = 650L): Boolean {
        val sharedGate = gates.getOrPut(channel) { AtomicLong(0L) }
        val now = SystemClock.elapsedRealtime()
        // If another thread changes the gate between the read and the compareAndSet, the loop
        // retries. A call at 1000 ms blocks the channel until 1650 ms, so a call at 1400 fails.
        while (true) {
            val blockedUntil = sharedGate.get()
            if (now < blockedUntil) return false
            if (sharedGate.compareAndSet(blockedUntil, now + windowMs)) return true
        }
    }
}
