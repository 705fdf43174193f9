/*
 * Answers two live-recovery questions without keeping state: which URLs to try, and where playback
 * resumes. VOD positions pass through unchanged.
 */
package com.zalrevan.app.ui.player

object LiveRecoveryPolicy {
    /** Returns the candidate sources for one live stream; currently only the primary one. */
    fun candidates(primary: String): List<String> = listOf(primary)

    /** Live streams never resume at a saved position. */
    fun resumePosition(isLive: Boolean, positionMs: Long): Long =
        if (isLive) 0L else positionMs
}
