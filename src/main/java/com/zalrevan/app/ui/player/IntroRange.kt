/*
 * Checks whether a position lies in the intro, using only ranges that pass sanity checks.
 */
package com.zalrevan.app.ui.player

/** Pure predicate for the intro range used by both display and seek. */
data class IntroRange(val start: Long, val end: Long, val duration: Long) {
    fun visible(position: Long, actualDuration: Long): Boolean {
        if (start < 0 || end <= start || end - start > 600_000L) return false
        // The range is rejected if it reaches the stored duration or the actual duration is zero
        // or unknown. A 3_000 ms gap between duration and actualDuration also returns false.
        if (end >= duration || actualDuration <= 0 ||
            kotlin.math.abs(actualDuration - duration) > 2_000L) return false
        return position in start until end
    }
}
