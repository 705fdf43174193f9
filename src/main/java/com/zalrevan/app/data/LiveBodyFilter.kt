/*
 * Turns one live stream into catalog content or null, and implements the function type so an
 * instance can be handed to any code that maps streams to optional content.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.util.ContentVisibilityPolicy

/**
 * Bridges the raw stream entity to a catalog-visible [Content]: resolves the category, applies the
 * adult/blocked filters, materializes the live stream, then the visibility check. Returning
 * null drops the stream from the results.
 */
internal class LiveBodyFilter(
    private val repository: ContentRepository,
    private val fallbackCategoryId: Int?,
    private val preserveUnassigned: Boolean,
) : (XtreamStream) -> Content? {
    override fun invoke(stream: XtreamStream): Content? {
        // The category name is resolved once, before the gates, because both the adult test and
        // the blocked-content test read it.
        val categoryName = with(repository) { stream.resolvedCategoryName("live") }
        // Each stage yields null as soon as a gate fails, and with preserveUnassigned the final
        // gate is shouldShow instead of isCatalogVisible.
        return stream
            .takeIf { it.id > 0 && !it.name.isNullOrBlank() && !repository.isAdult(it.isAdult, categoryName) && !ContentVisibilityPolicy.isBlockedContent(it.name, categoryName, it.directSource) }
            ?.let { with(repository) { it.toLive(fallbackCategoryId) } }
            ?.takeIf { if (preserveUnassigned) ContentVisibilityPolicy.shouldShow(it) else ContentRepository.isCatalogVisible(it) }
    }
}
