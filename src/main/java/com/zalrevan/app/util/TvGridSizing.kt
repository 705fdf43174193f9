/*
 * Works out how many columns of cards fit across a grid. Every column takes at least
 * minimumItemWidthPx and every gap between two columns takes horizontalGapPx, so n columns need
 * n * item + (n - 1) * gap pixels. For example, 1000 px with 180 px cards and no gap gives 5
 * columns; with a 20 px gap it gives (1000 + 20) / 200 = 5 as well, and 990 px gives 5 too.
 * At least one column is always returned.
 */
package com.zalrevan.app.util

object TvGridSizing {
    fun columns(contentWidthPx: Int, horizontalGapPx: Int, minimumItemWidthPx: Int): Int {
        val step = (minimumItemWidthPx + horizontalGapPx).coerceAtLeast(1)
        return ((contentWidthPx + horizontalGapPx) / step).coerceAtLeast(1)
    }
}
