/*
 * Throttles progress saves. A save needs ready playback past 5 seconds, and for the same media it
 * also needs a moved position and at least intervalMs since the last save. Each allowed save
 * becomes the new baseline, and switching media skips both same-media checks.
 */
package com.zalrevan.app.ui.player

/** Limits active 5-second checkpoints and de-duplicates stationary progress. */
class PeriodicPlaybackCheckpoint(private val intervalMs: Long = 5_000L) {
    private var savedAt: Long? = null
    private var savedMedia: String? = null
    private var savedPosition: Long? = null

    fun shouldSave(nowMs: Long, media: String, positionMs: Long, ready: Boolean): Boolean {
        if (!ready || media.isBlank() || positionMs < 5_000L) {
            return false
        }
        if (media == savedMedia) {
            if (savedPosition == positionMs) {
                return false
            }
            val last = savedAt
            if (last != null && nowMs - last < intervalMs) {
                return false
            }
        }
        savedAt = nowMs
        savedMedia = media
        savedPosition = positionMs
        return true
    }
}
