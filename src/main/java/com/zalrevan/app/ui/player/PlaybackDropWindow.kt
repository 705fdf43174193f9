/*
 * Sums frame-drop samples across calls and, once at least 3 seconds are gathered, asks
 * PlaybackHealth for a verdict and starts a fresh window. A sample with negative frames, a
 * non-positive or over-30-second duration, under 8 s since prepare or under 5 s buffered discards
 * the window.
 */
package com.zalrevan.app.ui.player

/** Accumulates frame-drop samples until the window is long enough to judge playback health. */
class PlaybackDropWindow {
    private var dropped = 0
    private var elapsed = 0L

    fun record(frames: Int, durationMs: Long, fps: Float, bufferedMs: Long, sincePrepareMs: Long): Boolean {
        if (frames < 0 || durationMs <= 0L || durationMs > 30_000L ||
            sincePrepareMs < 8_000L || bufferedMs < 5_000L
        ) {
            reset()
            return false
        }
        dropped += frames
        elapsed += durationMs
        if (elapsed < 3_000L) {
            return false
        }
        // The latest sample's fps, buffer and prepare age stand for the whole window.
        val suggestLighter = PlaybackHealth.shouldSuggestLighterVersion(
            dropped = dropped,
            elapsedMs = elapsed,
            frameRate = fps,
            bufferedMs = bufferedMs,
            sincePrepareMs = sincePrepareMs
        )
        reset()
        return suggestLighter
    }

    fun reset() {
        dropped = 0
        elapsed = 0L
    }
}
