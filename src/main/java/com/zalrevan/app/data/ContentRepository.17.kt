/*
 * Searches and verifies catalog content of type vod, series or live by fetching single category
 * listings from the API and turning parsed items into Content. Search ranks the visible categories
 * by relevance to the terms and fetches them two at a time. It folds each batch into a running
 * list that is collapsed for display and capped at the requested limit. Verification scans visible
 * categories three at a time, largest first, keeping the category's copy of each candidate whose
 * ID appears, until every ID is found. Both paths filter categories through
 * CategoryMenuPolicy.isVisible and categoryTypeMatches, and both read credentials once per call.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.CategoryMenuPolicy
import com.zalrevan.app.util.ContentDeduplicator
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope

class ContentRepository {
    /**
     * Every request in this class goes through this one service instance; username and password
     * are fetched separately on each search or verification call.
     */
    private val api: ApiService = ApiClient.service

    /**
     * Searches the visible category endpoints of the given type in batches of two
     * and keeps the collapsed matches, capped at the requested limit.
     */
    private suspend fun searchVisibleCategoryEndpoints(
        type: String,
        terms: List<String>,
        categories: List<Category>,
        requestedLimit: Int,
    ): List<Content> {
        // Empty terms or categories return before any sorting or network request.
        if (terms.isEmpty() || categories.isEmpty()) return emptyList()

        // The sort order decides which categories are requested first: higher relevance of the
        // name to the terms, then larger count, then smaller id as a stable tie-break. For
        // example, if ids 7 and 3 tie on relevance and both have count 40, id 3 comes first.
        val visibleCategories = categories
            .asSequence()
            .filter(CategoryMenuPolicy::isVisible)
            .filter { category -> categoryTypeMatches(type, category) }
            .sortedWith(
                compareByDescending<Category> { category ->
                    relevance(category.name, terms)
                }.thenByDescending { it.count }
                    .thenBy { it.id },
            )
            .toList()
        // If nothing is visible for this type, no request is made.
        if (visibleCategories.isEmpty()) return emptyList()

        val (username, password) = credentials()
        // The initial capacity is bounded at 256 so that a very large limit does not preallocate a
        // huge array; a negative limit makes the ArrayList constructor throw here.
        val deduplicated = ArrayList<Content>(minOf(requestedLimit, 256))
        // Categories are fetched in pairs, so five categories give batches of 2, 2 and 1, and each
        // batch finishes before the next starts. Cancellation is checked at the start of each
        // batch, so a cancelled search issues no further requests. The loop does not stop when the
        // limit is reached, so every visible category is requested.
        visibleCategories.chunked(2).forEach { batch ->
            coroutineContext.ensureActive()
            // A failing category does not cancel the others in the same batch.
            val loaded = supervisorScope {
                // Each category runs in its own async block whose work is wrapped in runCatching,
                // so its outcome arrives as a Result; awaitAll returns these in batch order.
                val results = batch.map { category ->
                    async {
                        runCatching {
                            // A type other than vod, series or live gives an empty success, not a
                            // failure.
                            when (type) {
                                "vod" -> {
                                    // The response body is closed by use once parsing ends.
                                    // Parsing is bounded by
                                    // SearchCandidateSettings.MAX_PER_CATEGORY. Each mapped item
                                    // is tagged with the requested category id and keeps its own
                                    // category id in rawCategoryId. Only this vod branch sanitizes
                                    // the logo URL.
                                    api.getVodStreamsPreview(
                                        username,
                                        password,
                                        categoryId = category.id,
                                    ).use { body ->
                                        parseStreamingArrayMapped(
                                            body = body,
                                            c = XtreamStream::class.java,
                                            l = 0L,
                                            limit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                            size = SearchCandidateSettings.MAX_PER_CATEGORY,
                                        ) { item ->
                                            PerformanceTrace.measure(
                                                "movies_parse_stream",
                                                "source=search_category,category=${category.id},query=${terms.joinToString("+")}",
                                            ) {
                                                (item as XtreamStream).toContent("vod").copy(
                                                    categoryId = category.id,
                                                    isPopular = false,
                                                    logoUrl = sanitizeXtreamImageUrl(
                                                        item.streamIcon,
                                                        type = "vod",
                                                    ),
                                                    rawCategoryId = item.categoryId.orEmpty(),
                                                )
                                            }
                                        }
                                    }
                                }

                                "series" -> {
                                    // This has the same shape as the vod branch, but items are
                                    // converted with toContent() and their logo is kept as
                                    // converted.
                                    api.getSeriesPreview(
                                        username,
                                        password,
                                        categoryId = category.id,
                                    ).use { body ->
                                        parseStreamingArrayMapped(
                                            body = body,
                                            c = XtreamSeries::class.java,
                                            l = 0L,
                                            limit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                            size = SearchCandidateSettings.MAX_PER_CATEGORY,
                                        ) { item ->
                                            PerformanceTrace.measure(
                                                "series_parse_stream",
                                                "source=search_category,category=${category.id},query=${terms.joinToString("+")}",
                                            ) {
                                                (item as XtreamSeries).toContent().copy(
                                                    categoryId = category.id,
                                                    isPopular = false,
                                                    rawCategoryId = item.categoryId.orEmpty(),
                                                )
                                            }
                                        }
                                    }
                                }

                                "live" -> {
                                    // Live items come from the live body endpoint and are
                                    // converted with the live type; the logo is not sanitized
                                    // here.
                                    api.getLiveStreamsBody(
                                        username,
                                        password,
                                        categoryId = category.id,
                                    ).use { body ->
                                        parseStreamingArrayMapped(
                                            body = body,
                                            c = XtreamStream::class.java,
                                            l = 0L,
                                            limit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                            size = SearchCandidateSettings.MAX_PER_CATEGORY,
                                        ) { item ->
                                            PerformanceTrace.measure(
                                                "live_parse_stream",
                                                "source=search_category,category=${category.id},query=${terms.joinToString("+")}",
                                            ) {
                                                (item as XtreamStream).toContent("live").copy(
                                                    categoryId = category.id,
                                                    isPopular = false,
                                                    rawCategoryId = item.categoryId.orEmpty(),
                                                )
                                            }
                                        }
                                    }
                                }

                                else -> emptyList()
                            }
                        }
                    }
                }.awaitAll()

                // Failures and successes are split from the same results, and a single failure
                // marks the batch as degraded.
                val failures = results.mapNotNull { it.exceptionOrNull() }
                val successes = results.mapNotNull { it.getOrNull() }
                if (failures.isNotEmpty()) {
                    // Only the first throwable is logged, together with the counts; for example, a
                    // pair where one category errored logs succeeded=1,failed=1.
                    PerformanceTrace.error(
                        name = "search_category_batch_degraded",
                        throwable = failures.first(),
                        details = "type=$type,succeeded=${successes.size},failed=${failures.size}",
                    )
                }
                // Successful lists are flattened in batch order, so the first category's items of
                // the pair come first.
                successes.flatten()
            }
            // The collapse is skipped when the batch produced nothing, for example when both
            // categories failed.
            if (loaded.isNotEmpty()) {
                // The running list is rebuilt after each batch, so between batches it never holds
                // more than requestedLimit items.
                deduplicated.clearAndAddCollapsed(loaded, requestedLimit)
            }
        }

        // The running list is collapsed and capped once more; if no batch succeeded, the result is
        // an empty list.
        return CatalogDisplayDeduplicator.collapse(deduplicated)
            .take(requestedLimit)
    }

    // Replaces the list's contents with the collapsed union of both lists, capped at limit.
    private fun MutableList<Content>.clearAndAddCollapsed(
        additions: List<Content>,
        limit: Int,
    ) {
        // Existing items are placed before the additions in the collapse input. The combined list
        // is built before clear(), so clearing loses neither the old contents nor the additions.
        val collapsed = CatalogDisplayDeduplicator.collapse(this + additions).take(limit)
        clear()
        addAll(collapsed)
    }

    /**
     * Confirms which candidates are present in at least one category that remains
     * visible after the menu policy, checking three categories at a time until
     * every candidate ID is confirmed.
     */
    private suspend fun verifySearchCategoryMemberships(
        type: String,
        candidates: List<Content>,
        categories: List<Category>,
    ): List<Content> {
        if (candidates.isEmpty()) return emptyList()
        // Only positive IDs count as targets; candidates with IDs 5, 0, 5 and 9 give the target
        // set {5, 9}, and the duplicate collapses.
        val targetIds = candidates
            .map { candidate -> candidate.id }
            .filter { it > 0 }
            .toSet()
        // If no candidate has a positive ID, there is nothing to confirm.
        if (targetIds.isEmpty()) return emptyList()

        // The map is keyed by ID, so each candidate is confirmed once. Its order follows the batch
        // in which an ID was first found, not the order of the candidates.
        val confirmed = LinkedHashMap<Int, Content>()
        // Unlike search, this applies no relevance ranking: larger categories come first, and a
        // smaller id breaks ties.
        val visibleCategories = categories
            .asSequence()
            .filter(CategoryMenuPolicy::isVisible)
            .filter { category -> categoryTypeMatches(type, category) }
            .sortedWith(compareByDescending<Category> { it.count }.thenBy { it.id })
            .toList()

        // Three categories are scanned concurrently per batch; seven categories give batches of 3,
        // 3 and 1.
        for (batch in visibleCategories.chunked(3)) {
            // Only IDs still unconfirmed are requested, so the filter shrinks batch by batch, and
            // once all are found the loop ends without further requests.
            val remainingIds = targetIds - confirmed.keys
            if (remainingIds.isEmpty()) break
            // searchCandidateIdsInCategory turns ordinary failures into an empty list, so one
            // failing category leaves the batch's other results intact while cancellation still
            // propagates.
            val matches = supervisorScope {
                batch.map { category ->
                    async {
                        searchCandidateIdsInCategory(
                            type = type,
                            category = category,
                            targetIds = remainingIds,
                        )
                    }
                }.awaitAll().flatten()
            }
            // Matches are deduplicated before they are stored, and the ID check keeps anything
            // outside the original target set out of the result.
            ContentDeduplicator.deduplicate(matches)
                .forEach { verified ->
                    if (verified.id in targetIds) {
                        // If a batch yields the same ID twice after deduplication, the later value
                        // replaces the stored one but keeps its original position.
                        confirmed[verified.id] = verified
                    }
                }
        }

        // The result holds the copies read from categories, tagged with the category they were
        // found in, not the candidate objects passed in.
        return confirmed.values.toList()
    }

    /**
     * Loads one category and keeps only the items whose IDs are in [targetIds].
     * Failures other than cancellation are logged and yield an empty list.
     */
    private suspend fun searchCandidateIdsInCategory(
        type: String,
        category: Category,
        targetIds: Set<Int>,
    ): List<Content> {
        // An empty target set returns before credentials are read or the API is called.
        if (targetIds.isEmpty()) return emptyList()
        val (username, password) = credentials()
        return try {
            val parsed = when (type) {
                "vod" -> {
                    val body = api.getVodStreamsPreview(
                        username,
                        password,
                        categoryId = category.id,
                    )
                    // The whole category is scanned, with limit Int.MAX_VALUE, because a target
                    // may be anywhere in it; the size argument is the number of targets. An item
                    // whose id is not a target maps to null through takeIf.
                    parseStreamingArrayMapped(
                        body = body,
                        c = XtreamStream::class.java,
                        limit = Int.MAX_VALUE,
                        size = targetIds.size,
                    ) { item ->
                        PerformanceTrace.measure(
                            "search_candidate_parse_stream",
                            "source=category_verification,type=vod,category=${category.id}",
                        ) {
                            (item as XtreamStream)
                                .takeIf { stream -> stream.id in targetIds }
                                ?.toContent("vod")
                                ?.copy(
                                    categoryId = category.id,
                                    isPopular = false,
                                    logoUrl = sanitizeXtreamImageUrl(item.streamIcon, type = "vod"),
                                    rawCategoryId = item.categoryId.orEmpty(),
                                )
                        }
                    }
                }

                "series" -> {
                    val body = api.getSeriesPreview(
                        username,
                        password,
                        categoryId = category.id,
                    )
                    // Series are matched on seriesId, not on id.
                    parseStreamingArrayMapped(
                        body = body,
                        c = XtreamSeries::class.java,
                        limit = Int.MAX_VALUE,
                        size = targetIds.size,
                    ) { item ->
                        PerformanceTrace.measure(
                            "search_candidate_parse_stream",
                            "source=category_verification,type=series,category=${category.id}",
                        ) {
                            (item as XtreamSeries)
                                .takeIf { series -> series.seriesId in targetIds }
                                ?.toContent()
                                ?.copy(
                                    categoryId = category.id,
                                    isPopular = false,
                                    rawCategoryId = item.categoryId.orEmpty(),
                                )
                        }
                    }
                }

                "live" -> {
                    val body = api.getLiveStreamsBody(
                        username,
                        password,
                        categoryId = category.id,
                    )
                    // Live items are matched on id, as in the vod branch, but their logo is not
                    // sanitized.
                    parseStreamingArrayMapped(
                        body = body,
                        c = XtreamStream::class.java,
                        limit = Int.MAX_VALUE,
                        size = targetIds.size,
                    ) { item ->
                        PerformanceTrace.measure(
                            "search_candidate_parse_stream",
                            "source=category_verification,type=live,category=${category.id}",
                        ) {
                            (item as XtreamStream)
                                .takeIf { stream -> stream.id in targetIds }
                                ?.toContent("live")
                                ?.copy(
                                    categoryId = category.id,
                                    isPopular = false,
                                    rawCategoryId = item.categoryId.orEmpty(),
                                )
                        }
                    }
                }

                else -> emptyList()
            }
            // The requested category is attached to the parsed items, and items that fail the
            // catalog visibility check are dropped, so only visible items can be confirmed.
            attachRequestedCategory(type, category.id, parsed)
                .filter(Companion::isCatalogVisible)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the surrounding supervisorScope and its caller
            // stop, instead of treating the cancellation as an empty category.
            throw e
        } catch (e: Exception) {
            // Other errors are logged with the type and category, and the category then counts as
            // having no matches.
            PerformanceTrace.error(
                name = "search_category_verification_failed",
                throwable = e,
                details = "type=$type, category=${category.id}",
            )
            emptyList()
        }
    }

    /**
     * This ranks a match by how the normalized title relates to the query, and a lower tier is
     * better. For the query "star", the title "star" gives 0, "star wars" 1, "lone star" 2 and
     * "moon" 3. The equality and prefix tests only work if the query went through the same
     * normalization.
     */
    private fun searchCandidateTier(content: Content, normalizedQuery: String): Int {
        val title = normalizeSearchTitle(content.title)
        return when {
            title == normalizedQuery -> 0
            // An empty query never reaches tier 2 or 3, because every title either equals it or
            // starts with it.
            title.startsWith(normalizedQuery) -> 1
            normalizedQuery in title -> 2
            else -> 3
        }
    }

    /**
     * Visibility is checked first, so hidden content is rejected without evaluating the terms.
     */
    private fun searchMatches(content: Content, terms: List<String>): Boolean {
        if (!Companion.isCatalogVisible(content)) return false
        return searchTextMatches(content, terms)
    }
}
