/*
 * Finds similar titles and search results for movies, series and live channels, asking
 * ScreenApiGateway first and falling back to locally held catalog lists when it gives nothing.
 * Home-screen data is seeded into a process-wide preview cache and read back by peekSearchPreview
 * and searchPreviewHits. Typed searches go through searchProviderCatalog into searchCatalogHits,
 * which uses a local snapshot when one answers and otherwise builds a CatalogTextIndex over the
 * canonical catalog. Each index is cached per type and reused until its source list changes, and
 * every search path drops locked, child-blocked and adult-locked live items.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.CatalogTextIndex
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ContentRepository {
    companion object {
        /**
         * Held in the companion, so every ContentRepository instance shares these maps; keys look
         * like "vod:all" here and "preview:vod:all" in previewCache.
         */
        private val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val previewCache = ConcurrentHashMap<String, List<Content>>()
    }

    fun seedHomePreview(
        movies: List<Content>,
        series: List<Content>,
        live: List<Content> = emptyList()
    ) {
        // putIfAbsent keeps the first seeded list for each key, so later calls never replace it;
        // empty lists are skipped so they don't claim the key.
        if (movies.isNotEmpty()) previewCache.putIfAbsent("preview:vod:all", movies)
        if (series.isNotEmpty()) previewCache.putIfAbsent("preview:series:all", series)
        if (live.isNotEmpty()) previewCache.putIfAbsent("preview:live:all", live)
    }

    /**
     * Each rail key is stored with a "preview:" prefix, so a rail "vod:action" lands under
     * "preview:vod:action".
     */
    fun seedHomeSubcategoryPreviews(rails: Map<String, List<Content>>) {
        rails.forEach { (key, items) ->
            if (items.isNotEmpty()) previewCache.putIfAbsent("preview:$key", items)
        }
    }

    suspend fun getSimilarContents(
        content: Content,
        limit: Int = 18
    ): List<Content> {
        // Live channels and non-positive limits always get an empty result.
        if (limit <= 0 || content.type == ContentType.LIVE) return emptyList()

        if (ScreenApiGateway.enabled) {
            val hostTmdbId = content.tmdbId
            // A gateway item whose tmdbId matches the host's is kept even if it shares the host's
            // duplicateKey. A null or fully filtered gateway answer falls through to the local
            // path.
            ScreenApiGateway.recommendations(content, limit)
                ?.asSequence()
                ?.filter { item ->
                    item.id != content.id &&
                        item.type == content.type &&
                        item.containerExtension == content.containerExtension &&
                        (hostTmdbId?.let { item.tmdbId == it } == true || item.duplicateKey() != content.duplicateKey())
                }
                ?.distinctBy { it.duplicateKey() }
                ?.take(limit)
                ?.toList()
                ?.takeIf { it.isNotEmpty() }
                ?.let { return it }
        }

        return withContext(Dispatchers.Default) {
            // The split tokens are not trimmed. For "TV/Live/Sports", "TV" is too short and "Live"
            // is excluded, so "Sports" is the keyword.
            val keyword = (content.categoryName ?: content.genres?.firstOrNull().orEmpty())
                .split(Regex("[/|,]"))
                .firstOrNull { token -> token.length > 2 && !token.equals("Live", ignoreCase = true) }
                .orEmpty()

            // The order matters because distinctBy keeps the first copy, so recent rows win over
            // top-rated and category rows.
            val candidates = buildList {
                addAll(peekHomeRow(content.type, "recent").orEmpty())
                addAll(peekHomeRow(content.type, "top_rated").orEmpty())
                if (keyword.isNotBlank()) addAll(peekHomeRow("categories", keyword).orEmpty())
            }

            candidates.asSequence()
                .filter { item ->
                    item.id != content.id &&
                        item.type == content.type &&
                        item.containerExtension == content.containerExtension &&
                        item.duplicateKey() != content.duplicateKey()
                }
                .distinctBy { it.duplicateKey() }
                .take(limit)
                .toList()
        }
    }

    fun peekSearchPreview(limitPerType: Int = 120): List<Content> {
        return buildList {
            // A full "all" list is preferred over its preview for each type. Each type is capped
            // separately, so up to three times limitPerType items come back.
            addAll((contentCache["vod:all"] ?: previewCache["preview:vod:all"]).orEmpty().take(limitPerType))
            addAll((contentCache["series:all"] ?: previewCache["preview:series:all"]).orEmpty().take(limitPerType))
            addAll((contentCache["live:all"] ?: previewCache["preview:live:all"]).orEmpty().take(limitPerType))
        }
    }

    suspend fun searchMovies(query: String, limit: Int = Int.MAX_VALUE): List<Content> {
        // The gateway is asked for at most 100 items, and any non-null answer is returned even
        // when it is empty. Only null reaches the local search, which keeps the uncapped limit.
        ScreenApiGateway.search("vod", query, 0, limit.coerceAtMost(100))?.items?.let { return it }
        return searchProviderCatalog("vod", query, limit)
    }

    suspend fun searchSeries(query: String, limit: Int = Int.MAX_VALUE): List<Content> {
        ScreenApiGateway.search("series", query, 0, limit.coerceAtMost(100))?.items?.let { return it }
        return searchProviderCatalog("series", query, limit)
    }

    suspend fun searchLive(query: String, limit: Int = Int.MAX_VALUE): List<Content> {
        ScreenApiGateway.search("live", query, 0, limit.coerceAtMost(100))?.items?.let { return it }
        return searchProviderCatalog("live", query, limit)
    }

    suspend fun searchCatalogHits(type: String, query: String): List<CatalogTextIndex.Hit<Content>> {
        val key = "$type:all"
        localSnapshot(type)?.let { snapshot ->
            val startedAt = PerformanceTrace.now()
            // Hits from the snapshot are filtered with the same lock rules as the index path
            // below, keeping their scores, and the elapsed time and match count are traced.
            checkedLocal(snapshot) { catalogHitsLookup(snapshot, type, query) }?.let { indexed ->
                return withContext(Dispatchers.Default) {
                    indexed.mapNotNull { hit ->
                        val item = hit.item
                        if (item.locked || item.blockedByChild || (item.type == ContentType.LIVE && item.isAdultPlaybackLocked())) {
                            null
                        } else CatalogTextIndex.Hit(item, hit.score)
                    }
                }.also { PerformanceTrace.mark("search_local_query", startedAt, "type=$type, matches=${it.size}") }
            }
        }
        val list = getCanonicalCatalog(type)
        return withContext(Dispatchers.Default) {
            val normalizedQuery = query.trim()
            // A cached index is reused only while it was built from this exact list instance
            // (===). The build runs outside the lock, so two callers may both build and the later
            // write wins.
            val index = synchronized(textIndexCache) {
                textIndexCache[key]
            }?.takeIf { it.second === list }?.first ?: buildTextIndex(list).also { fresh ->
                synchronized(textIndexCache) {
                    textIndexCache[key] = fresh to list
                }
            }
            index.search(
                normalizedQuery,
                { item ->
                    !item.locked &&
                        !item.blockedByChild &&
                        !(item.type == ContentType.LIVE && item.isAdultPlaybackLocked())
                }
            )
        }
    }

    suspend fun searchPreviewHits(query: String): List<CatalogTextIndex.Hit<Content>> {
        return withContext(Dispatchers.Default) {
            val normalizedQuery = query.trim()
            val items = previewCache.asSequence()
                .flatMap { it.value.asSequence() }
                .distinctBy { it.id }
                .toList()
            val index = synchronized(previewTextIndexCache) {
                // Preview lists are compared by content (==) rather than identity, because items
                // is rebuilt on every call; an unchanged preview set therefore reuses its index.
                previewTextIndexCache["preview"]?.takeIf { it.second == items }?.first
            } ?: buildTextIndex(items).also { fresh ->
                synchronized(previewTextIndexCache) {
                    previewTextIndexCache["preview"] = fresh to items
                }
            }
            index.search(
                normalizedQuery,
                { item ->
                    !item.locked &&
                        !item.blockedByChild &&
                        !(item.type == ContentType.LIVE && item.isAdultPlaybackLocked())
                }
            )
        }
    }

    internal suspend fun buildTextIndex(source: List<Content>): CatalogTextIndex<Content> {
        val builder = CatalogTextIndex.Builder<Content>()
        source.forEachIndexed { index, item ->
            // Check for cancellation periodically while indexing large catalogs.
            if (index % 128 == 0) coroutineContext.ensureActive()
            // Three text fields are indexed per item: the title, the category with its genres, and
            // the first 600 characters of the description followed by the current and next EPG
            // titles.
            builder.add(
                item,
                item.title,
                "${item.categoryName.orEmpty()} ${item.genres.orEmpty().joinToString(" ")}",
                "${item.description.orEmpty().take(600)} ${item.epgNowTitle.orEmpty()} ${item.epgNextTitle.orEmpty()}"
            )
        }
        return builder.build()
    }

    internal suspend fun searchProviderCatalog(
        type: String,
        query: String,
        requestedLimit: Int
    ): List<Content> {
        // A negative requestedLimit is coerced to 0 and yields an empty list.
        return searchCatalogHits(type, query)
            .map { it.item }
            .take(requestedLimit.coerceAtLeast(0))
    }

    /**
     * These caches are per instance, unlike the companion maps, and are only read or written
     * inside synchronized blocks on the map itself.
     */
    private val textIndexCache = HashMap<String, Pair<CatalogTextIndex<Content>, List<Content>>>()
    private val previewTextIndexCache = HashMap<String, Pair<CatalogTextIndex<Content>, List<Content>>>()

}
