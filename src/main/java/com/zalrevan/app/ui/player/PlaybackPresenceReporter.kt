/*
 * Reports playback presence for one player to a remote service through ScreenApiGateway. bind
 * starts a one-second loop on the main thread that calls tick. tick samples the player, opens a
 * session under a random instance id to obtain a lease, then sends numbered state events and
 * heartbeats. Failures push retryAt forward with backoff. close sends a final "ended" event while
 * a lease is held, then cancels the scope, after which bind does nothing.
 */
package com.zalrevan.app.ui.player

import android.os.SystemClock
import com.google.gson.JsonObject
import com.zalrevan.app.data.ScreenApiGateway
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class PlaybackPresenceReporter(private val platform: String) {
    data class Sample(
        val key: String,
        val type: String,
        val playing: Boolean,
        val ended: Boolean = false,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Null after unbind or close, so tick sees no sample and no new session can open.
     */
    private var sample: (() -> Sample?)? = null
    private var loop: Job? = null
    private var closed = false
    private var instance: String? = null
    private var lease: String? = null
    private var key: String? = null
    private var seq = 0L
    private var failures = 0
    private var retryAt = 0L
    private var lastAck = 0L
    private var lastState = "paused"

    fun bind(reader: () -> Sample?) {
        if (closed) {
            return
        }
        sample = reader
        if (loop != null) {
            return
        }
        // Only one loop ever starts, so later bind calls just swap the reader; runCatching keeps
        // an exception in one tick from ending the loop.
        loop = scope.launch {
            while (isActive) {
                runCatching { tick() }
                delay(1000)
            }
        }
    }

    private suspend fun call(action: String, body: JsonObject): JsonObject? =
        withTimeoutOrNull(4000) { ScreenApiGateway.playbackPresence(action, body) }

    private fun payload(state: String): JsonObject =
        JsonObject().apply {
            addProperty("instance", instance)
            addProperty("lease", lease)
            // Pre-incremented, so the first event after an open carries seq 1, since open resets
            // seq to 0.
            addProperty("seq", ++seq)
            addProperty("state", state)
        }

    private suspend fun tick() {
        val now = SystemClock.elapsedRealtime()
        val current = sample?.invoke()
        if (now < retryAt) {
            return
        }
        // Treat the lease as expired when no acknowledgement arrived for too long.
        if (lease != null && now - lastAck > 80000) {
            instance = null
            lease = null
        }
        // Playback switched to another item: end the current session first.
        if (instance != null && current != null && current.key != key) {
            // If the "ended" event fails, instance and key are kept, so the same switch is retried
            // once the backoff passes.
            if (lease != null && call("event", payload("ended")) == null) {
                return failed(now)
            }
            instance = null
            lease = null
            lastState = "paused"
        }
        if (now < retryAt) {
            return
        }
        if (lease != null && now - lastAck > 80000) {
            instance = null
            lease = null
        }
        if (instance == null) {
            if (current == null || !current.playing || current.ended) {
                return
            }
            // A session opens only for a sample that is playing and not ended; key is stored so a
            // later switch can be detected.
            instance = UUID.randomUUID().toString()
            key = current.key
            seq = 0
            val result = call(
                "open",
                JsonObject().apply {
                    addProperty("instance", instance)
                    addProperty("platform", platform)
                    addProperty("type", current.type)
                },
            )
            // A timeout after 4 seconds, a null reply or a missing "lease" field all clear
            // instance and back off.
            lease = result?.get("lease")?.asString
            if (lease == null) {
                instance = null
                return failed(now)
            }
            lastAck = SystemClock.elapsedRealtime()
        }
        // Sampled again because the open call suspends and the player may change meanwhile; a key
        // other than the stored one reports "ended".
        val latest = sample?.invoke()
        val state = when {
            latest?.ended == true || (latest != null && latest.key != key) -> "ended"
            latest?.playing == true -> "playing"
            else -> "paused"
        }
        // Skip unchanged states; "playing" is still refreshed periodically as a heartbeat.
        if (seq > 0 && state == lastState && (state != "playing" || now - lastAck < 15000)) {
            return
        }
        if (call("event", payload(state)) == null) {
            return failed(now)
        }
        lastState = state
        lastAck = SystemClock.elapsedRealtime()
        failures = 0
        retryAt = 0L
        // The server ends the session on "ended", so a fresh open is needed for the next playback.
        if (state == "ended") {
            instance = null
            lease = null
        }
    }

    // Exponential backoff: 15s, 30s, then capped at 60s.
    private fun failed(now: Long) {
        retryAt = now + (15000L shl failures.coerceAtMost(2))
        failures++
    }

    fun close() {
        if (closed) {
            return
        }
        closed = true
        sample = null
        loop?.cancel()
        loop = null
        // The finally cancels the scope even when the call throws or times out, so no coroutine
        // outlives close.
        scope.launch {
            try {
                if (lease != null) {
                    call("event", payload("ended"))
                }
            } finally {
                scope.cancel()
            }
        }
    }

    fun unbind() {
        // The loop keeps running, so an open session is then reported as "paused".
        sample = null
    }
}
