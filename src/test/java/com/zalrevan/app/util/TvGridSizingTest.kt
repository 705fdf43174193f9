package com.zalrevan.app.util

import org.junit.Assert.assertEquals
import org.junit.Test

/** How many card columns the catalogue and search grids get for a width. */
class TvGridSizingTest {
    @Test
    fun columnsFitWholeCardsWithGapsAndNeverDropBelowOne() {
        assertEquals(5, TvGridSizing.columns(contentWidthPx = 1000, horizontalGapPx = 0, minimumItemWidthPx = 180))
        assertEquals(4, TvGridSizing.columns(contentWidthPx = 1000, horizontalGapPx = 60, minimumItemWidthPx = 180))
        assertEquals(1, TvGridSizing.columns(contentWidthPx = 100, horizontalGapPx = 0, minimumItemWidthPx = 180))
    }
}
