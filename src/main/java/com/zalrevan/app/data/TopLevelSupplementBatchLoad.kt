/*
 * Loads one batch of categories concurrently. Each category gets its own async fetch in the
 * caller's scope through TopLevelSupplementCategoryLoad, and once all fetches
 * finish their lists are joined in batch order.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class TopLevelSupplementBatchLoad(
    private val batch: List<Category>,
    private val type: String,
    private val repository: ContentRepository,
) {
    /**
     * awaitAll throws if any fetch fails, and an empty batch yields an empty list.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Content> = batch.map { category ->
                scope.async {
                    TopLevelSupplementCategoryLoad(
                        type = type,
                        repository = repository,
                        category = category,
                    ).invoke()
                }
            }.awaitAll().flatten()
}
