/*
 * Logs timing for every OkHttp call. The factory gives each call its own listener with a
 * sequential id. The listener records when the call started, logs time to first response headers
 * with the status, and logs total elapsed time when the call completes or fails. Listener fields
 * are per call, so no state is shared between requests.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

object ApiNetworkMetrics : EventListener.Factory {
    private const val TAG = "ZALREVAN-API"
    /**
     * Atomic, so concurrent calls get distinct ids, starting at 1.
     */
    private val sequence = AtomicLong(0)

    override fun create(call: Call): EventListener = Listener(sequence.incrementAndGet())

    private class Listener(private val id: Long) : EventListener() {
        private var startedAtMs = 0L
        private var headersAtMs = 0L
        // Stays 0 if the call ends before response headers arrive.
        private var statusCode = 0

        override fun callStart(call: Call) {
            startedAtMs = SystemClock.elapsedRealtime()
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            headersAtMs = SystemClock.elapsedRealtime()
            statusCode = response.code
            Log.d(
                TAG,
                "headers | id=$id, action=${action(call)}, status=$statusCode, ttfb=${elapsed(startedAtMs, headersAtMs)}ms"
            )
        }

        override fun callEnd(call: Call) {
            val end = SystemClock.elapsedRealtime()
            Log.d(
                TAG,
                "complete | id=$id, action=${action(call)}, status=$statusCode, elapsed=${elapsed(startedAtMs, end)}ms"
            )
        }

        override fun callFailed(call: Call, ioe: IOException) {
            val end = SystemClock.elapsedRealtime()
            Log.e(
                TAG,
                "failed | id=$id, action=${action(call)}, elapsed=${elapsed(startedAtMs, end)}ms, cause=${ioe.javaClass.simpleName}"
            )
        }

        // Label priority: a non-blank action query parameter, then the last non-blank path
        // segment, then "request", cut to 48 characters. For example, "?action=get_series" gives
        // "get_series", and without it "/player_api.php" gives "player_api.php".
        private fun action(call: Call): String {
            val url = call.request().url
            return (
                url.queryParameter("action")?.takeIf(String::isNotBlank)
                    ?: url.pathSegments.lastOrNull()?.takeIf(String::isNotBlank)
                    ?: "request"
                )
                .take(48)
        }

        // Returns 0 if callStart never set the start, and clamps clock anomalies to 0.
        private fun elapsed(start: Long, end: Long): Long =
            if (start > 0L) (end - start).coerceAtLeast(0L) else 0L
    }
}
