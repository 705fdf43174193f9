/*
 * Checks whether a provider's response for a requested category really belongs to that category
 * before it is shown. Items are first deduplicated, and a verified subset is built by category id
 * or normalized name. The response's size is compared with the cached stream count for that
 * category, and the response itself is compared with the repository's top-level sample. Only when
 * it matches that sample and the count does not back it up does the code fall back to the verified
 * subset; the chosen items are then given the requested category and collapsed for display.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.ContentDeduplicator
import com.zalrevan.app.util.PerformanceTrace
import kotlin.math.abs
import kotlin.math.max

private class DirectCategoryResponseValidation(
    private val items: List<Content>,
    private val requestedId: Int?,
    private val repository: ContentRepository,
    private val type: String,
) {
    suspend operator fun invoke(): List<Content> {
        val providerItems = ContentDeduplicator.deduplicate(items)
        // All later sizes and checks count unique items, not the raw response.
        if (providerItems.isEmpty()) return emptyList()
        // Without a requested id there is nothing to verify against, so only the visibility filter
        // applies.
        if (requestedId == null) return providerItems.filter(ContentRepository.Companion::isCatalogVisible)

        // A missing or blank normalized name leaves targetNames empty, so name matching is never
        // tried against an empty target.
        val targetName = repository.categoryName(type, requestedId)
            ?.let(repository::normalizeCategoryName)
            ?.takeIf(String::isNotBlank)
        val targetNames = setOfNotNull(targetName)
        // An item is verified if its category ids contain the requested id or, when a target name
        // exists, its category name matches that name.
        val verifiedItems = providerItems.filter { item ->
            requestedId in repository.contentCategoryIds(item) ||
                (
                    targetNames.isNotEmpty() &&
                        repository.categoryNameMatches(item.categoryName, targetNames)
                    )
        }
        val providerSample = repository.topLevelValidationSample(type)
        // Only a positive cached stream count with the same normalized type and id is used; a
        // missing cache, a missing entry or zero leaves it null, which makes countSupportsProvider
        // false.
        val expectedCount = ContentRepository.categoriesCache
            ?.firstOrNull {
                ContentRepository.normalizeStaticCategoryType(it.type) == type &&
                    requestedId != null &&
                    it.id == requestedId
            }
            ?.streamsCount
            ?.takeIf { it > 0 }
        val countSupportsProvider =
            expectedCount?.let { count ->
                val acceptedDelta = max(25, (count * 0.35).toInt())
                abs(providerItems.size - count) <= acceptedDelta
            } ?: false
        
        val sameProviderFeed = repository.looksLikeSameFeed(providerItems, providerSample)
        val looksLikeIgnoredParameter = sameProviderFeed && !countSupportsProvider
        
        PerformanceTrace.event(
            name = "category_endpoint_audit",
            details = "type=$type, " +
                "id=$requestedId, " +
                "expected=${expectedCount ?: -1}, " +
                "raw=${items.size}, " +
                "providerUnique=${providerItems.size}, " +
                "verified=${verifiedItems.size}, " +
                "sameFirstPage=$sameProviderFeed, " +
                "countSupports=$countSupportsProvider, " +
                "ignored=$looksLikeIgnoredParameter",
        )

        // Provider category endpoints are not always authoritative. When the
        // requested category returned the same first page as the top-level
        // sample and its expected count doesn't back it up, keep only the items
        // verified as members of the category.
        val source = if (looksLikeIgnoredParameter) verifiedItems else providerItems
        // The requested category is applied through attachRequestedCategory before the display
        // collapse.
        return CatalogDisplayDeduplicator.collapse(
            repository.attachRequestedCategory(type, requestedId, source),
        )
    }
}
