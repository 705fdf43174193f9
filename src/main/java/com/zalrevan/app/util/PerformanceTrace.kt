/*
 * Timing and error log for the app's flows. Every call writes one line to the Android log under the
 * tag "ZalrevanPerf": event for a named moment, mark for the milliseconds since a start taken with
 * now() (elapsed realtime, so a value read at 1000 ms and marked at 1450 ms logs "+450ms"), measure
 * for a block's duration, and error for a failure with its throwable. Nothing is kept in memory.
 */
package com.zalrevan.app.util

import android.os.SystemClock
import android.util.Log

object PerformanceTrace {
    private const val TAG = "ZalrevanPerf"

    /** Milliseconds of elapsed realtime, the clock every startedAt passed to mark must come from. */
    fun now(): Long = SystemClock.elapsedRealtime()

    fun event(name: String, details: String = "") {
        Log.i(TAG, if (details.isEmpty()) name else "$name $details")
    }

    fun mark(name: String, startedAt: Long, detail: String = "") {
        val elapsed = now() - startedAt
        Log.i(TAG, if (detail.isEmpty()) "$name +${elapsed}ms" else "$name +${elapsed}ms $detail")
    }

    fun error(name: String, throwable: Throwable, details: String = "") {
        Log.w(TAG, if (details.isEmpty()) name else "$name $details", throwable)
    }

    inline fun <T> measure(name: String, details: String = "", block: () -> T): T {
        val startedAt = now()
        try {
            return block()
        } finally {
            mark(name, startedAt, details)
        }
    }
}
