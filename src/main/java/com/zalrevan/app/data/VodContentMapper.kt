/*
 * Turns a VOD stream into movie Content. It returns null when the id is not positive, the name is
 * blank, or the adult or blocked-content checks fail. It also returns null when the movie is not
 * visible.
 */
package com.zalrevan.app.data

import com.zalrevan.app.util.ContentVisibilityPolicy

internal class VodContentMapper(private val repository: ContentRepository, private val categoryId: Int?) : (com.zalrevan.app.model.XtreamStream) -> com.zalrevan.app.model.Content? {
    override operator fun invoke(stream: com.zalrevan.app.model.XtreamStream): com.zalrevan.app.model.Content? {
        // The "vod" type tells the repository which category table to use when resolving the
        // stream's category name.
        val categoryName = with(repository) { stream.resolvedCategoryName("vod") }
        if (stream.id <= 0 || stream.name.isNullOrBlank() || repository.isAdult(stream.isAdult, categoryName) || ContentVisibilityPolicy.isBlockedContent(stream.name, categoryName, stream.directSource)) return null
        val content = with(repository) { stream.toMovie(null) }?.takeIf {
            // With no category id, the catalog-wide visibility rule applies. Within a category,
            // the general shouldShow policy decides instead.
            if (categoryId == null) ContentRepository.isCatalogVisible(it) else ContentVisibilityPolicy.shouldShow(it)
        } ?: return null
        return content
    }
}
