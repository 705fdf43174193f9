/*
 * Turns a series into catalog Content, using the same rejection checks as the stream mappers.
 * Series have no direct source, so the blocked-content check receives null for it.
 */
package com.zalrevan.app.data

import com.zalrevan.app.util.ContentVisibilityPolicy

internal class SeriesContentMapper(private val repository: ContentRepository, private val categoryId: Int?) : (com.zalrevan.app.model.XtreamSeries) -> com.zalrevan.app.model.Content? {
    override operator fun invoke(series: com.zalrevan.app.model.XtreamSeries): com.zalrevan.app.model.Content? {
        val categoryName = with(repository) { series.resolvedCategoryName() }
        if (series.id <= 0 || series.name.isNullOrBlank() || repository.isAdult(series.isAdult, categoryName) || ContentVisibilityPolicy.isBlockedContent(series.name, categoryName, null)) return null
        val content = with(repository) { series.toContent(null) }?.takeIf {
            // With no category id, the catalog-wide visibility rule applies. Within a category,
            // the general shouldShow policy decides instead.
            if (categoryId == null) ContentRepository.isCatalogVisible(it) else ContentVisibilityPolicy.shouldShow(it)
        } ?: return null
        return content
    }
}
