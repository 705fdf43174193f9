/*
 * Holds saved playback progress and derives the shown percent and the resume point.
 */
package com.zalrevan.app.data

data class EpisodeProgress(
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val completed: Boolean = false,
    val updatedAt: Long = 0L
) {
    /**
     * Unfinished progress caps at 99, so 59,500 of 60,000 ms gives 99.
     */
    val percent: Int
        get() = if (completed) 100
        else if (durationMs > 0) ((positionMs * 100 / durationMs).toInt()).coerceIn(0, 99)
        else 0

    /**
     * Completed episodes restart from zero.
     */
    val resumeMs: Long get() = if (completed) 0L else positionMs
}
