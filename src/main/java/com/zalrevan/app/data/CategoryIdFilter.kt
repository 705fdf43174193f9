/*
 * Predicate accepting content whose ids from owner.contentCategoryIds include requestedId; those
 * ids are recomputed on each call.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

private class CategoryIdFilter(
    private val owner: ContentRepository,
    private val requestedId: Int,
) : (Content) -> Boolean {
    override fun invoke(content: Content): Boolean {
        return requestedId in owner.contentCategoryIds(content)
    }
}
