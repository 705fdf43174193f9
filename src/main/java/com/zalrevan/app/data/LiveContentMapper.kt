/*
 * Turns a live stream into catalog Content. It returns null when the id is not positive, the name
 * is blank, or the adult or blocked-content checks fail. It also returns null when the converted
 * item is not visible.
 */
package com.zalrevan.app.data

import com.zalrevan.app.util.ContentVisibilityPolicy

internal class LiveContentMapper(private val repository: ContentRepository, private val categoryId: Int?) : (com.zalrevan.app.model.XtreamStream) -> com.zalrevan.app.model.Content? {
    override operator fun invoke(stream: com.zalrevan.app.model.XtreamStream): com.zalrevan.app.model.Content? {
        val categoryName = with(repository) { stream.resolvedCategoryName("live") }
        if (stream.id <= 0 || stream.name.isNullOrBlank() || repository.isAdult(stream.isAdult, categoryName) || ContentVisibilityPolicy.isBlockedContent(stream.name, categoryName, stream.directSource)) return null
        val content = with(repository) { stream.toLive(categoryId) }?.takeIf {
            // With no category id, the catalog-wide visibility rule applies. Within a category,
            // the general shouldShow policy decides instead.
            if (categoryId == null) ContentRepository.isCatalogVisible(it) else ContentVisibilityPolicy.shouldShow(it)
        } ?: return null
        return content
    }
}
