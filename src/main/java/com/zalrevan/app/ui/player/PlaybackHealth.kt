/*
 * Stateless checks: resolution gives the shorter side as text for valid sizes under 3840 on the
 * long side, and shouldSuggestLighterVersion flags heavy frame drops.
 */
package com.zalrevan.app.ui.player

import kotlin.math.max
import kotlin.math.min

/** Pure playback-health rules. */
object PlaybackHealth {
    fun resolution(width: Int, height: Int): String? {
        if (width <= 0 || height <= 0) return null
        return if (max(width, height) >= 3840) "" else min(width, height).toString()
    }

    /**
     * Example: at 30 fps over 5,000 ms, 150 frames are expected, so 30 drops (20%) qualify. At 24
     * fps over 3,000 ms the 20% share is 14.4, but the 30-drop floor still applies.
     */
    fun shouldSuggestLighterVersion(
        dropped: Int,
        elapsedMs: Long,
        frameRate: Float,
        bufferedMs: Long,
        sincePrepareMs: Long
    ): Boolean = elapsedMs in 3_000..30_000 && sincePrepareMs >= 8_000 &&
        bufferedMs >= 5_000 && frameRate in 10f..120f && dropped >= 30 &&
        dropped >= frameRate * elapsedMs / 1_000f * 0.20f
}
