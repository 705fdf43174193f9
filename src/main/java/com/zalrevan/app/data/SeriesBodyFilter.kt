/*
 * Applies the same id, name, adult and blocked gates as the live path, then converts through
 * toContent with the fallback category, then applies the final visibility gate.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.util.ContentVisibilityPolicy

/**
 * Bridges the raw series entity to a catalog-visible [Content]. Series carry no direct source,
 * so the blocked-check runs on the name and category only. Returning null drops the series from
 * the results.
 */
internal class SeriesBodyFilter(
    private val repository: ContentRepository,
    private val fallbackCategoryId: Int?,
    private val preserveUnassigned: Boolean,
) : (XtreamSeries) -> Content? {
    override fun invoke(series: XtreamSeries): Content? {
        // Unlike the live path, no type string is passed when resolving the category name.
        val categoryName = with(repository) { series.resolvedCategoryName() }
        // A non-positive id or blank name fails here, before any conversion work is done.
        return series
            .takeIf { it.id > 0 && !it.name.isNullOrBlank() && !repository.isAdult(it.isAdult, categoryName) && !ContentVisibilityPolicy.isBlockedContent(it.name, categoryName, null) }
            ?.let { with(repository) { it.toContent(fallbackCategoryId) } }
            ?.takeIf { if (preserveUnassigned) ContentVisibilityPolicy.shouldShow(it) else ContentRepository.isCatalogVisible(it) }
    }
}
