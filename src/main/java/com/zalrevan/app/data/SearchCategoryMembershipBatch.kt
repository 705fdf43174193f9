/*
 * Runs the SearchCategoryMembershipLookup search for every category in
 * a batch at once. Each search is an async child of the given scope, and all of them share the
 * same remaining id set. Their results are joined in batch order.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class SearchCategoryMembershipBatch(
    private val batch: List<Category>,
    private val repository: ContentRepository,
    private val type: String,
    private val remaining: Set<Int>,
) {
    /**
     * awaitAll throws if any search fails, and an empty batch returns an empty list.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Content> = batch.map { category ->
                scope.async {
                    SearchCategoryMembershipLookup(
                        repository = repository,
                        type = type,
                        category = category,
                        remaining = remaining,
                    ).invoke()
                }
            }.awaitAll().flatten()
}
