/*
 * Picks up to missingSlots movies that have no banner and enriches them concurrently. Only those
 * enriched items are returned; other editorial entries are dropped.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

internal suspend fun HomeViewModel.enrichEditorialSlots(
    editorial: List<Content>,
    missingSlots: Int,
): List<Content> = supervisorScope {
    // Each enrichment catches its own errors, so awaitAll does not fail because of one bad item.
    editorial
        .filter { it.type.name == "MOVIE" && it.bannerUrl.isNullOrBlank() }
        .take(missingSlots)
        .map { content -> async { enrichFeatured(content) } }
        .awaitAll()
}
