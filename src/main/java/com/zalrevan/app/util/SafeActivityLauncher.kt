/*
 * Starts a screen without letting a failed launch crash the app. Before starting, the intent is
 * written to a Parcel to measure it: a Binder transaction shares a 1 MB buffer with the whole
 * process, so an intent over 500 KB (512,000 bytes) loses the extras the caller listed as
 * oversizedExtras (the player's episode queue) and starts with the rest, the single item still
 * playing. If the start itself throws, for example a TransactionTooLargeException wrapped in a
 * RuntimeException, it is retried once without those extras. A screen that cannot be found, or a
 * second failure, is logged and reported as false, so the caller can undo its own state.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.content.Intent
import android.os.Parcel

object SafeActivityLauncher {
    /** Intents measured above this many bytes drop their oversized extras before starting. */
    private const val MAX_INTENT_BYTES = 512_000

    /**
     * Returns true once the activity was started, with or without the oversized extras; false when
     * it could not be started.
     */
    fun launch(source: Activity, intent: Intent, action: String, oversizedExtras: List<String> = emptyList()): Boolean {
        val bytes = if (oversizedExtras.isEmpty()) 0 else sizeOf(intent)
        if (bytes > MAX_INTENT_BYTES) {
            PerformanceTrace.event("${action}_extras_dropped", "bytes=$bytes")
            oversizedExtras.forEach(intent::removeExtra)
        }
        return try {
            source.startActivity(intent)
            true
        } catch (error: RuntimeException) {
            if (oversizedExtras.none(intent::hasExtra)) {
                PerformanceTrace.error("${action}_failed", error)
                return false
            }
            // The failure may come from the payload itself, so one more try goes without it.
            PerformanceTrace.error("${action}_retry_without_extras", error)
            oversizedExtras.forEach(intent::removeExtra)
            try {
                source.startActivity(intent)
                true
            } catch (retryError: RuntimeException) {
                PerformanceTrace.error("${action}_failed", retryError)
                false
            }
        }
    }

    private fun sizeOf(intent: Intent): Int {
        val parcel = Parcel.obtain()
        return try {
            intent.writeToParcel(parcel, 0)
            parcel.dataSize()
        } finally {
            parcel.recycle()
        }
    }
}
