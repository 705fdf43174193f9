/*
 * Maps a series to Content during a top-level category scan, returning null when the series is
 * adult or the shared scan check rejects it.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries

private class ScanTopLevelSeriesSelector(
    private val repository: ContentRepository,
    private val ids: HashSet<Int>,
    private val normalizedCategoryNames: Set<String>
) : (XtreamSeries) -> Content? {
    override fun invoke(series: XtreamSeries): Content? {
        val categoryName = with(repository) { series.resolvedCategoryName() }
        // Adult series are dropped before toContent builds anything for them.
        if (repository.isAdult(series.isAdult, categoryName)) return null
        return scanTopLevelCategoryAccept(repository, ids, normalizedCategoryNames, with(repository) { series.toContent(null) })
    }
}
