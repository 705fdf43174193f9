/*
 * Converts a series to Content tagged with the category id only when its id is in targetIds; every
 * other series gives null so callers can skip it.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries

private class SearchCandidateSeriesMapper(
    private val targetIds: Set<Int>,
    private val repository: ContentRepository,
    private val category: Category
) : (XtreamSeries) -> Content? {
    override fun invoke(series: XtreamSeries): Content? {
        return if (series.id in targetIds) with(repository) { series.toContent(category.id) } else null
    }
}
