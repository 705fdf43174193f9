package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file is an excerpt of the ContentRepository class. It holds the code that loads category
// previews from the local catalog and from streamed network responses, and the cached preview lookup.
// Members declared in other parts of the class and used here:
//   suspend fun <T> checkedLocal(account: String, block: suspend () -> T): T
//   suspend fun localSnapshot(type: String, refresh: Boolean = ...): String?
//   suspend fun getCanonicalCatalog(type: String): List<Content>
//   fun contentBelongsToTarget(content: Content, acceptedIds: Set<Int>, normalizedNames: Set<String>): Boolean
//   fun credentials(): Pair<String, String>
//   private fun previewTimeBudgetMs(limit: Int): Long
//   parseStreamingArrayMapped
//   companion object members: cachePreview, catalogStore, isCatalogVisible, isKnownStaleIdentity
class ContentRepository {
    private val api: ApiService = ApiClient.service

    /**
     * Returns null when there is no local snapshot account or the store read yields null, so
     * callers can fall back to another source. Otherwise it returns the stored rows that match an
     * accepted id or a normalized name. The read runs inside checkedLocal for that account.
     */
    suspend fun localCategoryRows(
        type: String,
        acceptedIds: Set<Int>,
        names: Set<String>
    ): List<Content>? {
        val account = localSnapshot(type) ?: return null
        return checkedLocal(account) {
            catalogStore.read(account, type)?.filter { content ->
                contentBelongsToTarget(content, acceptedIds, names)
            }
        }
    }

    /**
     * Chooses a source in a fixed order: a local category window (skipped when forceNetwork is
     * set), then a streamed network preview (only when previewOnly is set and limit is at most
     * 200), then local rows or the canonical catalog filtered in memory. It returns empty at once
     * for a non-positive limit or an empty id list. Every cached result is keyed by the first
     * category id, so ids [12, 7] for "vod" cache under "preview:vod:12".
     */
    suspend fun scanTopLevelCategory(
        type: String,
        categoryIds: List<Int>,
        normalizedCategoryNames: Set<String>,
        limit: Int,
        full: Boolean,
        forceNetwork: Boolean = false,
        previewOnly: Boolean = false
    ): List<Content> {
        if (limit <= 0 || categoryIds.isEmpty()) return emptyList()

        if (!forceNetwork) {
            val window = localSnapshot(type, false)?.let { account ->
                checkedLocal(account) {
                    catalogStore.readCategoryWindow(account, type, categoryIds, limit) { content ->
                        contentBelongsToTarget(content, categoryIds.toSet(), normalizedCategoryNames)
                    }
                }
            }
            if (window != null) {
                // A non-empty window is returned and cached only for limits up to 200. With a
                // larger limit the window is ignored and the code falls through to the full scan
                // below.
                if (limit <= 200 && window.items.isNotEmpty()) {
                    cachePreview("preview:$type:${categoryIds.first()}", window.items)
                    return window.items
                }
                // An empty window is still the final answer for ordinary callers. A previewOnly
                // caller falls through to the network instead.
                if (limit <= 200 && !previewOnly) {
                    return window.items
                }
            }
        }

        if (previewOnly && limit <= 200) {
            val acceptedIds = categoryIds.toHashSet()

            // Rejects null mappings, ids of zero or below, hidden or known-stale items, and items
            // outside the requested categories. The mapper returns null for any row that should be
            // dropped.
            fun accept(content: Content?): Content? {
                if (content != null && content.id > 0 &&
                    isCatalogVisible(content) && !isKnownStaleIdentity(content) &&
                    contentBelongsToTarget(content, acceptedIds, normalizedCategoryNames)
                ) {
                    return content
                }
                return null
            }

            val (username, password) = credentials()
            // Streams the provider response and keeps only the rows of the requested category.
            val selected: List<Content> = when (type) {
                "vod" -> parseStreamingArrayMapped(
                    api.getVodStreamsPreview(username, password),
                    XtreamStream::class.java,
                    Int.MAX_VALUE,
                    limit,
                    previewTimeBudgetMs(limit)
                ) { stream: XtreamStream -> accept(stream.toContent(type)) }
                "series" -> parseStreamingArrayMapped(
                    api.getSeriesPreview(username, password),
                    XtreamSeries::class.java,
                    Int.MAX_VALUE,
                    limit,
                    previewTimeBudgetMs(limit)
                ) { series: XtreamSeries -> accept(series.toContent()) }
                "live" -> parseStreamingArrayMapped(
                    api.getLiveStreamsBody(username, password),
                    XtreamStream::class.java,
                    Int.MAX_VALUE,
                    limit,
                    previewTimeBudgetMs(limit)
                ) { stream: XtreamStream -> accept(stream.toContent(type)) }
                else -> emptyList()
            }
            // The streamed result is cached even when it is empty, unlike the fallback path below,
            // which caches only non-empty selections.
            cachePreview("preview:$type:${categoryIds.first()}", selected)
            PerformanceTrace.event(
                "home_category_streamed_preview",
                "type=$type, cards=${selected.size}"
            )
            return selected
        }

        // getCanonicalCatalog is used only when localCategoryRows returns null. A non-null local
        // list is kept even if it is empty.
        val rows = localCategoryRows(type, categoryIds.toSet(), normalizedCategoryNames)
            ?: getCanonicalCatalog(type)
        // Filtering runs on the Default dispatcher. Because the sequence is lazy, take(limit)
        // stops scanning after limit matches.
        return withContext(Dispatchers.Default) {
            val acceptedIds = categoryIds.toSet()
            val selected = rows.asSequence()
                .filter { content ->
                    isCatalogVisible(content) &&
                        contentBelongsToTarget(content, acceptedIds, normalizedCategoryNames)
                }
                .take(limit)
                .toList()
            if (selected.isNotEmpty()) {
                cachePreview("preview:$type:${categoryIds.first()}", selected)
            }
            selected
        }
    }

    /**
     * Tries the cheapest source first: the preview cache, then the content cache, then the catalog
     * store's prefix read. It returns null when none of them yields a visible item. The key uses
     * the first positive id, so ids [0, 5] with type "vod" give "vod:5".
     */
    suspend fun loadCachedCategoryPreview(
        type: String,
        categoryIds: List<Int>,
        limit: Int
    ): List<Content>? {
        val categoryId = categoryIds.firstOrNull { it > 0 } ?: return null
        val key = "$type:$categoryId"

        // Cached previews are only truncated to limit. They are not rechecked for visibility.
        val cachedPreview = previewCache["preview:$key"].orEmpty().take(limit)
        if (cachedPreview.isNotEmpty()) return cachedPreview

        val cached = contentCache[key]
        // A content-cache hit is filtered for visibility, and any non-empty result is written back
        // as a preview so the next call returns at the first step.
        if (!cached.isNullOrEmpty()) {
            val selected = withContext(Dispatchers.Default) {
                cached.asSequence().filter { isCatalogVisible(it) }.take(limit).toList()
            }
            if (selected.isNotEmpty()) {
                cachePreview("preview:$key", selected)
                return selected
            }
        }

        // At least 24 rows are read even for small limits. With limit 6, up to 24 stored rows are
        // filtered and the first 6 visible ones are kept.
        val stored = catalogStore.readPrefix(
            account = credentials().first,
            type = key,
            ttlMs = 900_000L, // 15 minutes
            limit = maxOf(limit, 24)
        )
        val selected = stored?.asSequence()
            ?.filter(::isCatalogVisible)
            ?.take(limit)
            ?.toList()
            ?: emptyList()
        if (selected.isNotEmpty()) {
            cachePreview("preview:$key", selected)
            return selected
        }
        return null
    }

    companion object {
        /**
         * Both caches live in the companion object, so every instance shares them. Concurrent maps
         * let coroutines on different threads read and write them.
         */
        private val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val previewCache = ConcurrentHashMap<String, List<Content>>()
    }
}
