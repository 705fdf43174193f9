/*
 * Loads every category in a batch concurrently, starting one async job per category in the
 * caller's scope and awaiting them together, so results come back concatenated in batch order. The
 * type string picks the API request and the matching mapper, which receives the search terms. Each
 * category's items then get that category attached, are collapsed by the deduplicator and are
 * filtered to catalog-visible entries. A failing category is logged and contributes nothing, while
 * cancellation is rethrown so the whole batch stops.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class SearchCategoryBatchLoader(
    private val batch: List<Category>,
    private val type: String,
    private val repository: ContentRepository,
    private val username: String,
    private val password: String,
    private val terms: List<String>
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Content> =
        batch.map { category ->
            scope.async {
                try {
                    // An unrecognized type makes no request and yields an empty list, and
                    // Int.MAX_VALUE leaves the parsed item count uncapped.
                    val rawItems = when (type) {
                        "live" -> repository.parseStreamingArrayMapped(
                            body = repository.api.getLiveStreamsBody(username, password, categoryId = category.id),
                            elementClass = XtreamStream::class.java,
                            scanLimit = Int.MAX_VALUE,
                            transform = LiveStreamContentMapper(repository, terms)
                        )
                        "vod" -> repository.parseStreamingArrayMapped(
                            body = repository.api.getVodStreamsPreview(
                                username = username,
                                password = password,
                                categoryId = category.id
                            ),
                            elementClass = XtreamStream::class.java,
                            scanLimit = Int.MAX_VALUE,
                            transform = VodStreamContentMapper(repository, terms)
                        )
                        "series" -> repository.parseStreamingArrayMapped(
                            body = repository.api.getSeriesPreview(username, password, categoryId = category.id),
                            elementClass = XtreamSeries::class.java,
                            scanLimit = Int.MAX_VALUE,
                            transform = { series: XtreamSeries -> SeriesContentMapper(repository, null)(series)?.takeIf { repository.searchTextMatches(it, terms) } }
                        )
                        else -> emptyList()
                    }
                    // Attaching runs before collapsing and the visibility filter, so both steps
                    // see items tagged with the category id that was requested.
                    repository
                        .attachRequestedCategory(type, category.id, rawItems)
                        .let(CatalogDisplayDeduplicator::collapse)
                        .filter { ContentRepository.isCatalogVisible(it) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failing category only logs and returns empty, so the other jobs' results
                    // still reach the flattened list.
                    PerformanceTrace.error("search_category_scan_failed", error, "type=$type, category=${category.id}")
                    emptyList()
                }
            }
        }.awaitAll().flatten()
}
