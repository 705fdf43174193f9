/*
 * Merges two content lists so any (type, id) repeated within or across them keeps only its first
 * entry, with base items winning.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

// Appends filtered to base, keeping only the first item for each (type, id).
internal fun combineCategoryItems(base: List<Content>, filtered: List<Content>): List<Content> {
    val seen = HashSet<Pair<Any?, Int>>()
    val combined = ArrayList<Content>(base.size + filtered.size)
    (base + filtered).forEach { item ->
        if (seen.add(item.type to item.id)) combined += item
    }
    return combined
}
