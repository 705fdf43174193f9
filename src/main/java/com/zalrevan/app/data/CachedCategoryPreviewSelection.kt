/*
 * Picks up to limit visible items from the in-memory catalog, in order.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

private class CachedCategoryPreviewSelection(
    private val memoryCatalog: List<Content>,
    private val limit: Int,
) {
    /**
     * The sequence is lazy, so it stops checking items once limit are found.
     */
    operator fun invoke(): List<Content> = memoryCatalog.asSequence()
        .filter(ContentRepository::isCatalogVisible)
        .take(limit)
        .toList()
}
