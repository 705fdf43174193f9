/*
 * Serves home movie lists through a chain of fallbacks: caches held in the companion and shared by
 * every instance, the screen API, a local snapshot, a stored catalog prefix no older than fifteen
 * minutes, and finally a direct fetch. Each success is put in the preview cache, so later calls
 * return early. The direct fetch runs under a per-key mutex, so concurrent callers share one load.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ContentRepository {

    companion object {
        private val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val previewCache = ConcurrentHashMap<String, List<Content>>()
        /**
         * Holds one mutex per preview key, and it lives only while a locked load is running.
         */
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
    }

    // Home movie lookup: tries the caches, the screen API, a local snapshot and the cached catalog in turn,
    // then loads the preview directly under a per-key mutex.
    suspend fun getHomeMovies(limit: Int, categoryId: Int?): List<Content> {
        // A category request skips the whole chain below, so categoryId is always null past this
        // line.
        if (categoryId != null) return getCategoryPreviewFast("vod", categoryId, limit)

        val cacheKey = "vod:all"
        val previewKey = "preview:vod:all"
        contentCache[cacheKey]?.let { return it.take(limit) }
        previewCache[previewKey]?.let { return it.take(limit) }

        ScreenApiGateway.home(maxOf(limit, 10))?.let { screen ->
            val items = screen.movies?.take(limit)?.filter { isScreenApiVisible(it) }.orEmpty()
            if (items.isNotEmpty()) {
                cachePreview(previewKey, items)
                PerformanceTrace.event("home_screen_api", "type=vod, items=${items.size}")
                return items
            }
        }

        localSnapshot("vod", false)?.let { snapshot ->
            checkedLocal(snapshot) { homeMoviesFromSnapshot(snapshot, limit) }?.let { local ->
                cachePreview(previewKey, local)
                return local
            }
        }

        val (username, password) = credentials()
        val store = getCatalogStore()
        store.readPrefix(username, cacheKey, 15 * 60_000L, maxOf(limit, 24))?.let { cached ->
            val direct = validateDirectCategoryResponse("vod", categoryId, cached).take(limit)
            if (categoryId == null || direct.isNotEmpty()) {
                cachePreview(previewKey, direct)
                return direct
            }
            store.delete(username, cacheKey)
        }

        val mutex = contentMutexes.getOrPut(previewKey) { Mutex() }
        try {
            return mutex.withLock {
                // Checks again after taking the lock, so a caller that waited gets the result the
                // first caller stored and skips the fetch.
                previewCache[previewKey]?.let { return@withLock it.take(limit) }

                val scanLimit = previewScanLimit(limit, categoryId)
                val fallback = try {
                    validateDirectCategoryResponse("vod", categoryId, fetchVodContents(
                        username = username,
                        password = password,
                        categoryId = categoryId,
                        scanLimit = scanLimit,
                        resultLimit = if (categoryId == null) limit else scanLimit
                    )).take(limit)
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation spreads instead of turning into an empty
                    // result.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }.ifEmpty {
                    recoverStaleCatalogPrefix(username, cacheKey, "vod", categoryId, limit)
                }
                // An empty result clears the preview entry, so the next call tries again instead
                // of serving nothing.
                if (fallback.isNotEmpty()) cachePreview(previewKey, fallback) else previewCache.remove(previewKey)
                fallback
            }
        } finally {
            // The two-argument remove drops the entry only while it still maps to this mutex.
            contentMutexes.remove(previewKey, mutex)
        }
    }

}
