/*
 * Binds a type, one category and the set of remaining ids, so that a single call runs the
 * repository's searchCandidateIdsInCategory with them.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category

internal class SearchCategoryMembershipLookup(
    private val repository: ContentRepository,
    private val type: String,
    private val category: Category,
    private val remaining: Set<Int>,
) {
    suspend operator fun invoke() = repository.searchCandidateIdsInCategory(
                type = type,
                category = category,
                targetIds = remaining,
            )
}
