/*
 * Allows two recovery retries. observe is fed playback positions periodically and refills the
 * count once it sees a long stretch of advancing playback. takeRetry is called before each retry
 * attempt.
 */
package com.zalrevan.app.ui.player

/**
 * Bounds automatic recovery retries for one live channel. The budget is
 * restored after a minute of playback during which the position kept advancing.
 *
 * This type is **not** thread-safe; use it from a single thread.
 */
class LiveRecoveryBudget {
    private var retries = 0
    private var stableSinceMs: Long? = null
    private var stablePositionMs = 0L
    private var lastPositionMs = 0L

    /** Starts a fresh budget. */
    fun reset() {
        retries = 0
        interrupted()
    }

    fun observe(nowMs: Long, positionMs: Long, isPlaying: Boolean) {
        // A pause, a stalled position or a backward jump closes the stability window.
        if (!isPlaying || positionMs <= lastPositionMs) stableSinceMs = null
        if (isPlaying) {
            val started = stableSinceMs
            if (started == null) {
                stableSinceMs = nowMs
                stablePositionMs = positionMs
            } else if (nowMs - started >= 60_000L && positionMs - stablePositionMs >= 55_000L) {
                retries = 0
                stableSinceMs = nowMs
                stablePositionMs = positionMs
            }
        }
        lastPositionMs = positionMs
    }

    fun takeRetry(): Boolean {
        // Taking a retry restarts the window, so stability is measured only from after the
        // recovery.
        interrupted()
        if (retries >= 2) return false
        retries += 1
        return true
    }

    fun interrupted() {
        stableSinceMs = null
    }
}
