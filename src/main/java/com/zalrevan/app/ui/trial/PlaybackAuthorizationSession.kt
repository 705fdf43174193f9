/*
 * Turns each authorization result into a decision on whether playback may continue and when to
 * check again. It keeps the last grant deadline and a consecutive-failure count for one identity
 * and playback pair. A change of either key clears both before the result is applied, so a grace
 * window never carries over to other credentials or content.
 */
package com.zalrevan.app.ui.trial

import android.os.SystemClock
import kotlin.math.min

class PlaybackAuthorizationSession(private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
    private var identity: String? = null
    private var playback: String? = null
    private var deadline: Long? = null
    private var failures = 0

    data class Decision(val authorized: Boolean, val retryAfterMs: Long, val inGrace: Boolean = false, val denied: PlaybackAuthorization.Denied? = null, val authorizedUntilMs: Long? = null)

    fun apply(identity: String, playback: String, result: PlaybackAuthorization): Decision {
        if (this.identity != identity || this.playback != playback) {
            this.identity = identity; this.playback = playback; deadline = null; failures = 0
        }
        val nowMs = now()
        return when (result) {
            is PlaybackAuthorization.Allowed -> {
                failures = 0
                // A grant lasts at most 120 s: a missing validForMs counts as the full 120 s, and
                // a negative one becomes zero, which is then reported as expired.
                val ttl = min(120_000L, result.validForMs ?: 120_000L).coerceAtLeast(0L)
                deadline = nowMs + ttl
                if (ttl == 0L) Decision(false, 30_000L, denied = PlaybackAuthorization.Denied(reason = "expired"))
                else Decision(true, min(30_000L, ttl), authorizedUntilMs = deadline)
            }
            is PlaybackAuthorization.Denied -> {
                deadline = null; failures = 0
                Decision(false, 60_000L, denied = result)
            }
            is PlaybackAuthorization.Transient -> {
                // Backoff doubles per consecutive failure, capped at 60 s.
                val delay = 15_000L * (1 shl failures.coerceAtMost(2))
                // The count is capped so it cannot overflow, and an Allowed or Denied result
                // resets it.
                failures = (failures + 1).coerceAtMost(3)
                val remaining = deadline?.minus(nowMs) ?: 0L
                // An earlier grant that is still running keeps playback authorized through
                // transient errors, and the retry never lands after its deadline; for example, 20
                // s left with a 30 s delay retries in 20 s.
                if (remaining > 0L) Decision(true, min(delay, remaining), inGrace = true, authorizedUntilMs = deadline)
                else Decision(false, delay)
            }
        }
    }
}
