/*
 * Builds a preview for a top-level category by taking canonical items that pass the category scan
 * check and catalog visibility, capped at limit, and caching the result.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

private class ScanTopLevelCategoryPreview(
    private val categoryIds: List<Int>,
    private val canonical: List<Content>,
    private val limit: Int,
    private val type: String,
    private val repository: ContentRepository,
    private val normalizedCategoryNames: Set<String>
) {
    operator fun invoke(): List<Content> {
        val ids = categoryIds.toHashSet()
        // The sequence is lazy, so with limit 3 the scan stops at the third accepted visible item.
        val visible = canonical.asSequence()
            .filter { scanTopLevelCategoryAccept(repository, ids, normalizedCategoryNames, it) != null }
            .filter(ContentRepository.Companion::isCatalogVisible)
            .take(limit)
            .toList()
        // categoryIds must be non-empty because first() forms the cache key; a limit of 0 still
        // caches an empty list.
        ContentRepository.cachePreview("preview:$type:${categoryIds.first()}", visible)
        return visible
    }
}
