/*
 * Filters a cached content list through the repository's visibility check, keeping the list's
 * order.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

/** Returns the visible part of the cached catalog, or null when none of it is visible. */
private class CachedCategoryCatalogFilter(
    private val cached: List<Content>,
) {
    /**
     * An empty cached list also yields null.
     */
    operator fun invoke(): List<Content>? = cached
        .filter(ContentRepository::isCatalogVisible)
        .takeIf { it.isNotEmpty() }
}
