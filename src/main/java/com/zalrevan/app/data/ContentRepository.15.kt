/*
 * Loads a catalog preview for a content type and optional category, trying the screen API first
 * and otherwise fetching directly with the user's credentials, then parsing, validating, trimming
 * and caching the result. The preview cache and per-key mutex map sit in the companion object, so
 * every repository instance shares them. Refreshes of the same key queue on one mutex, while
 * different keys run concurrently.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

class ContentRepository {

    companion object {
        /**
         * Keyed by "preview:<type>:<category or all>". It holds only non-empty, already-trimmed
         * lists.
         */
        internal val previewCache = ConcurrentHashMap<String, List<Content>>()
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
    }

    internal val api = ApiClient.service

    // Uses the screen API when it answers; otherwise reloads the preview directly,
    // serialized per preview key, and drops the key's mutex afterwards.
    internal suspend fun refreshPreviewFromServer(
        type: String,
        limit: Int,
        categoryId: Int?
    ): List<Content> {
        // A zero or negative limit returns at once, without touching the network or the cache.
        if (limit <= 0) return emptyList()
        // For example, type "vod" with no category gives key "vod:all", cacheKey "preview:vod:all"
        // and mutexKey "refresh:preview:vod:all".
        val key = "$type:${categoryId ?: "all"}"
        val cacheKey = "preview:$key"
        val mutexKey = "refresh:$cacheKey"
        ScreenApiGateway.catalog(type, categoryId, 0, limit)?.let { screen ->
            val all = screen.items.filter { isScreenApiVisible(it) }
            val visible = all.take(limit)
            // An empty screen page that still reports more items is not trusted, so control falls
            // through to the direct fetch. An empty final page is returned as-is and is not
            // cached.
            if (visible.isNotEmpty() || !screen.hasMore) {
                if (visible.isNotEmpty()) cachePreview(cacheKey, visible)
                PerformanceTrace.event(
                    "refresh_screen_api",
                    "type=$type, items=${visible.size}"
                )
                return visible
            }
        }
        val (username, password) = credentials()

        val mutex = contentMutexes.getOrPut(mutexKey) { Mutex() }
        try {
            mutex.withLock {
                val scanLimit = previewScanLimit(limit, categoryId)
                // With a category, the parser keeps up to scanLimit items so validation has more
                // to choose from. The take(limit) below still caps the final size.
                val keepLimit = if (categoryId == null) limit else scanLimit
                val result = try {
                    when (type) {
                        "series" -> parseSeriesBody(
                            api.getSeriesPreview(username, password, categoryId = categoryId),
                            scanLimit,
                            keepLimit,
                            categoryId
                        )
                        "live" -> parseLiveBody(
                            api.getLiveStreamsBody(username, password, categoryId = categoryId),
                            scanLimit,
                            keepLimit,
                            categoryId
                        )
                        "vod" -> parseVodBody(
                            api.getVodStreamsPreview(username, password, categoryId = categoryId),
                            scanLimit,
                            keepLimit,
                            categoryId
                        )
                        else -> throw IllegalArgumentException("Tipo de catálogo inválido: $type")
                    }
                } catch (error: CancellationException) {
                    // CancellationException is itself an Exception, so this catch must come first.
                    // It lets cancellation propagate without being logged as a failure.
                    throw error
                } catch (error: Exception) {
                    PerformanceTrace.error(
                        "catalog_preview_revalidation_failed",
                        error,
                        "type=$type, category=${categoryId ?: "all"}"
                    )
                    throw error
                }
                val visible = validateDirectCategoryResponse(type, categoryId, result)
                    .take(limit)
                // An empty direct result clears both the in-memory entry and the stored catalog
                // for this user and key, so stale items are not served later.
                if (visible.isEmpty()) {
                    previewCache.remove(cacheKey)
                    catalogStore.delete(username, key)
                } else {
                    cachePreview(cacheKey, visible)
                }
                return visible
            }
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this same
            // mutex.
            contentMutexes.remove(mutexKey, mutex)
        }
    }

}
