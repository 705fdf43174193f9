/*
 * Filters a browse page through the visibility policy, dropping repeated (type, id) entries.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.BrowsePage
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.ContentVisibilityPolicy

// Keeps the page items allowed by the visibility policy, first item per (type, id).
internal fun filterCategoryPage(page: BrowsePage): List<Content> {
    val seen = HashSet<Pair<Any?, Int>>()
    val filtered = ArrayList<Content>(page.items.size)
    // The policy runs first, so a hidden item never claims its key and a later visible duplicate
    // is still kept.
    page.items.forEach { item ->
        if (ContentVisibilityPolicy.shouldShow(item) && seen.add(item.type to item.id)) filtered += item
    }
    return filtered
}
