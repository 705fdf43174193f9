/*
 * Gives each OkHttp call its own listener that times DNS, connect and time to first byte, and
 * writes log lines tagged with the most recently started playback session. beginPlayback swaps in
 * a new session. create reads whichever session is current when the call is created, so calls
 * created before any beginPlayback carry session id 0. Only a session's first ten calls get
 * request_start and completion lines, while failures are logged for every call. Timing fields live
 * on each listener, so concurrent calls never share them.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Protocol
import okhttp3.Response

/**
 * Non-sensitive telemetry for the playback transport path.
 *
 * OkHttp EventListener exposes DNS, TCP/TLS and response timing; this object logs only
 * session and call ids, host, request kind, status code, redirect count and timing values.
 * Query strings, paths, cookies and response bodies are never written to logcat, and URLs
 * in failure messages are masked.
 */
object MediaNetworkMetrics : EventListener.Factory {
    private const val TAG = "ZALREVAN-MEDIA"
    /**
     * With this cap, the eleventh call created in a session gets a non-detailed listener.
     */
    private const val MAX_DETAILED_CALLS = 10

    private data class Session(
        val id: Long,
        val startedAtMs: Long,
        val host: String,
        val detailedCalls: AtomicInteger = AtomicInteger(),
    )

    private val sessionSequence = AtomicLong()
    private val callSequence = AtomicLong()
    /**
     * Id 0 keeps detailed logging off until beginPlayback installs a real session.
     */
    @Volatile private var activeSession: Session = Session(0L, 0L, "")

    fun beginPlayback(rawUrl: String, origin: String = "player"): Long {
        /**
         * Only the host is kept; a string OkHttp cannot parse as an HTTP URL is logged as
         * "unknown".
         */
        val host = rawUrl.toHttpUrlOrNull()?.host ?: "unknown"
        val session = Session(sessionSequence.incrementAndGet(), SystemClock.elapsedRealtime(), host)
        activeSession = session
        Log.d(TAG, "session_start | id=${session.id}, host=${session.host}, origin=$origin")
        return session.id
    }

    override fun create(call: Call): EventListener {
        val session = activeSession
        // The atomic counter gives concurrent creates distinct numbers, and it keeps counting past
        // the cap.
        val callNumber = session.detailedCalls.incrementAndGet()
        val detailed = session.id > 0L && callNumber <= MAX_DETAILED_CALLS
        return Listener(session.id, callSequence.incrementAndGet(), detailed)
    }

    private class Listener(
        private val sessionId: Long,
        private val callId: Long,
        private val detailed: Boolean,
    ) : EventListener() {
        /**
         * Zero means the event has not happened yet; the greater-than-zero checks below rely on
         * that meaning.
         */
        private var callStartedAtMs = 0L
        private var dnsStartedAtMs = 0L
        private var dnsDurationMs = 0L
        private var connectStartedAtMs = 0L
        private var connectDurationMs = 0L
        private var responseHeadersAtMs = 0L
        private var statusCode = 0
        private var redirects = 0

        override fun callStart(call: Call) {
            callStartedAtMs = SystemClock.elapsedRealtime()
            if (detailed) Log.d(TAG, "request_start | session=$sessionId, call=$callId, host=${call.request().url.host}, kind=${mediaKind(call)}")
        }

        override fun dnsStart(call: Call, domainName: String) {
            dnsStartedAtMs = SystemClock.elapsedRealtime()
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            // A dnsEnd with no recorded dnsStart leaves the duration at 0.
            if (dnsStartedAtMs > 0L) dnsDurationMs = SystemClock.elapsedRealtime() - dnsStartedAtMs
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            connectStartedAtMs = SystemClock.elapsedRealtime()
        }

        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            if (connectStartedAtMs > 0L) connectDurationMs = SystemClock.elapsedRealtime() - connectStartedAtMs
        }

        override fun responseHeadersStart(call: Call) {
            responseHeadersAtMs = SystemClock.elapsedRealtime()
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            // Each hop reports its own headers; a 3xx on the previous hop counts as a redirect, so
            // two redirects ending in a 200 give 2. A redirect hop logs no line of its own.
            if (statusCode in 300..399) redirects++
            statusCode = response.code
            if (detailed && !response.isRedirect) logCompleted(call, "headers")
        }

        override fun callEnd(call: Call) {
            // responseHeadersEnd already logged calls that received headers.
            if (detailed && responseHeadersAtMs <= 0L) logCompleted(call, "complete")
        }

        override fun callFailed(call: Call, ioe: IOException) {
            val elapsed = elapsedSince(callStartedAtMs)
            Log.e(TAG, "request_failed | session=$sessionId, call=$callId, host=${call.request().url.host}, kind=${mediaKind(call)}, elapsed=${elapsed}ms, cause=${safeCauseSummary(ioe)}")
        }

        private fun logCompleted(call: Call, stage: String) {
            // TTFB is the moment headers began arriving minus the call start; if no headers
            // arrived, it is the time elapsed until now.
            val ttfbMs = if (responseHeadersAtMs > 0L) responseHeadersAtMs - callStartedAtMs else elapsedSince(callStartedAtMs)
            Log.d(TAG, "request_$stage | session=$sessionId, call=$callId, host=${call.request().url.host}, kind=${mediaKind(call)}, status=$statusCode, redirects=$redirects, dns=${dnsDurationMs}ms, connect=${connectDurationMs}ms, ttfb=${ttfbMs.coerceAtLeast(0)}ms")
        }

        /**
         * File extension is checked before the method, so a HEAD request for a path ending in
         * .m3u8 is still reported as "hls".
         */
        private fun mediaKind(call: Call): String {
            val path = call.request().url.encodedPath.lowercase()
            return when {
                path.endsWith(".m3u8") -> "hls"
                path.endsWith(".mpd") -> "dash"
                path.endsWith(".ts") -> "ts"
                path.endsWith(".mp4") -> "mp4"
                call.request().method == "HEAD" -> "preconnect"
                else -> "media"
            }
        }

        // Walks up to three causes; URLs are masked and line breaks flattened.
        private fun safeCauseSummary(error: Throwable): String {
            // Each message is cut to 100 characters and the joined chain to 300; a blank message
            // falls back to the class name alone.
            val parts = ArrayList<String>(3)
            var current: Throwable? = error
            var depth = 0
            while (current != null && depth < 3) {
                val message = current.message
                    ?.replace(Regex("https?://\\S+"), "<url>")
                    ?.replace(Regex("[\r\n]+"), " ")
                    ?.take(100)
                    .orEmpty()
                parts.add(if (message.isBlank()) current.javaClass.simpleName else "${current.javaClass.simpleName}:$message")
                current = current.cause
                depth++
            }
            return parts.joinToString(" <- ").take(300)
        }

        /**
         * Returns 0 when the start time was never recorded.
         */
        private fun elapsedSince(startedAtMs: Long): Long =
            if (startedAtMs > 0L) SystemClock.elapsedRealtime() - startedAtMs else 0L
    }
}
