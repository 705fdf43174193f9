/*
 * Feeds PlaybackQueueLimiter.compact lists of 100 parallel URLs and titles and checks where its
 * window starts and where the current index lands.
 */
package com.zalrevan.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The window of episodes kept around the one playing, for the player intent and the resume journal. */
class PlaybackQueueLimiterTest {
    private val urls = List(100) { "https://cdn.example/e$it.mp4" }
    private val titles = List(100) { "Episódio $it" }

    @Test
    fun keepsFiveBeforeTheCurrentEpisodeAndSlidesBackAtTheEnd() {
        // For index 50 the window starts five earlier, at 45, and holds 30 episodes, so the
        // current one sits at position 5.
        val middle = PlaybackQueueLimiter.compact(urls, titles, 50)!!
        assertEquals(30, middle.urls.size)
        assertEquals("https://cdn.example/e45.mp4", middle.urls.first())
        assertEquals(5, middle.currentIndex)
        assertEquals("Episódio 50", middle.titles[middle.currentIndex])

        // At 98 a window starting at 93 would run past episode 99, so it slides back to 70..99,
        // which puts 98 at position 28.
        val nearEnd = PlaybackQueueLimiter.compact(urls, titles, 98)!!
        assertEquals("https://cdn.example/e70.mp4", nearEnd.urls.first())
        assertEquals(28, nearEnd.currentIndex)

        // Eight episodes fit whole, so the list comes back unchanged.
        val start = PlaybackQueueLimiter.compact(urls.take(8), titles.take(8), 2)!!
        assertEquals(urls.take(8), start.urls)
        assertEquals(2, start.currentIndex)
    }

    @Test
    fun noQueueWhenListsDisagreeOrTheIndexIsOutside() {
        // A null list, 100 URLs against 99 titles, and index 100 (one past the end) each give no
        // queue.
        assertNull(PlaybackQueueLimiter.compact(null, titles, 0))
        assertNull(PlaybackQueueLimiter.compact(urls, titles.take(99), 0))
        assertNull(PlaybackQueueLimiter.compact(urls, titles, 100))
    }
}
