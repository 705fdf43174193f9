/*
 * Holds one browse result page with its cursor and continuation flags.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

data class BrowsePage(
    val items: List<Content>,
    val cursor: BrowseCursor,
    val hasMore: Boolean,
    val restarted: Boolean,
) {
    /**
     * A page with no cursor state and no restart, as the no-local-catalogue paths answer
     * BrowsePage(emptyList(), false).
     */
    constructor(items: List<Content>, hasMore: Boolean) : this(items, BrowseCursor(), hasMore, false)
}
