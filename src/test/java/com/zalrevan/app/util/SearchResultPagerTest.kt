/*
 * Runs SearchResultPager.page over a mixed list and checks the shown slice, the total and the more
 * flag.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The slice of merged search results the screen shows, by type filter and page limit. */
class SearchResultPagerTest {
    @Test
    fun filtersByTypeThenShowsUpToTheLimit() {
        // 150 movies with ids 0 to 149, then 10 series with ids 1000 to 1009.
        val results = List(150) { movie(it) } + List(10) { series(1000 + it) }

        val movies = SearchResultPager.page(results, ContentType.MOVIE, 60)
        // The MOVIE filter finds 150 and shows the first 60, so more remain.
        assertEquals(60, movies.contents.size)
        assertEquals(150, movies.total)
        assertTrue(movies.hasMore)

        val series = SearchResultPager.page(results, ContentType.SERIES, 60)
        // The 10 series fit under the limit of 60, so nothing more remains.
        assertEquals(10, series.total)
        assertFalse(series.hasMore)
        assertTrue(series.contents.all { it.type == ContentType.SERIES })

        // A null type filters nothing: 150 + 10 = 160.
        assertEquals(160, SearchResultPager.page(results, null, 60).total)
    }
}

/**
 * Leaving streamKind out makes a movie, as the 150 count above shows; "series" makes a series.
 */
private fun movie(id: Int) = Content(id = id, title = "Filme $id")
private fun series(id: Int) = Content(id = id, title = "Série $id", streamKind = "series")
