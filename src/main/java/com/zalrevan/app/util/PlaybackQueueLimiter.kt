/*
 * Keeps a series' playback queue small enough for an intent extra and for the continue-watching
 * journal. At most 30 episodes are kept: up to 5 before the current one and the rest after it, so
 * the player can still step back a little and go on for a whole season. Near the end of a long
 * list the window slides back so it stays 30 long: with 100 episodes and index 98 it keeps 70..99
 * and the current index becomes 28. Each URL and title is trimmed and capped by
 * IntentPayloadLimiter (4,096 and 240 characters).
 */
package com.zalrevan.app.util

object PlaybackQueueLimiter {
    private const val MAX_ITEMS = 30
    private const val MAX_BEFORE_CURRENT = 5

    /**
     * Returns null when there is no queue to keep: no or empty URLs, titles missing or not one per
     * URL, or a current index outside the list.
     */
    fun compact(urls: List<String>?, titles: List<String>?, currentIndex: Int): CompactPlaybackQueue? {
        if (urls.isNullOrEmpty() || titles == null || titles.size != urls.size) return null
        if (currentIndex !in urls.indices) return null
        val start = (currentIndex - MAX_BEFORE_CURRENT)
            .coerceAtMost(urls.size - MAX_ITEMS)
            .coerceAtLeast(0)
        val end = (start + MAX_ITEMS).coerceAtMost(urls.size)
        return CompactPlaybackQueue(
            urls = urls.subList(start, end).map(IntentPayloadLimiter::url),
            titles = titles.subList(start, end).map(IntentPayloadLimiter::title),
            currentIndex = currentIndex - start,
        )
    }
}
