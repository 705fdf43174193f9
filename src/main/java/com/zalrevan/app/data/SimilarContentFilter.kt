/*
 * Keeps candidates of the same type as the given content, and drops the content itself, adult
 * categories and anything the visibility policy hides.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.ContentVisibilityPolicy

internal class SimilarContentFilter(
    private val content: Content,
    private val repository: ContentRepository
) : (Content) -> Boolean {
    /**
     * Adult status is checked only by category name, with null as the first argument.
     */
    override fun invoke(candidate: Content): Boolean =
        candidate.type == content.type &&
            candidate.id != content.id &&
            !repository.isAdult(null, candidate.categoryName) &&
            ContentVisibilityPolicy.shouldShow(candidate)
}
