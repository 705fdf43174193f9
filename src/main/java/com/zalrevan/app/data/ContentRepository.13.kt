/*
 * Loads live content for the home screen by trying sources in order: a category-specific preview
 * path, the in-memory content and preview caches, a screen API, a local snapshot, a persisted
 * catalog prefix, and finally a guarded network fetch. Every non-empty result from the later
 * sources is stored under "preview:live:all", so later calls return early from the cache. The
 * network fetch runs under a per-key mutex, so concurrent callers wait and then reuse the first
 * result.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ContentRepository {

    suspend fun getHomeLive(
        limit: Int,
        categoryId: Int? = null
    ): List<Content> {
        if (categoryId != null) return getCategoryPreviewFast("live", categoryId, limit)
        contentCache["live:all"]?.let { return it.take(limit) }
        previewCache["preview:live:all"]?.let { return it.take(limit) }
        val cacheKey = "preview:live:all"
        val firstPageKey = "live:all"
        // Asks for at least 10 items. With limit 5 it requests 10, takes the first 5 and keeps
        // only the visible ones.
        ScreenApiGateway.home(maxOf(limit, 10))?.live?.let { liveItems ->
            val items = liveItems.take(limit).filter { isScreenApiVisible(it) }
            if (items.isNotEmpty()) {
                cachePreview(cacheKey, items)
                PerformanceTrace.event("home_screen_api", "type=live, items=${items.size}")
                return items
            }
        }
        localSnapshot("live", false)?.let { snapshot ->
            checkedLocal(snapshot) { homeLiveFromSnapshot(snapshot, limit) }?.let {
                cachePreview(cacheKey, it)
                return it
            }
        }
        val credentials = credentials()
        // The age argument is 15 minutes in milliseconds (900,000), and at least 24 items are
        // read.
        catalogStore.readPrefix(credentials.first, firstPageKey, 15 * 60 * 1000L, maxOf(limit, 24))
            ?.let { cached ->
                val cachedVisible = validateDirectCategoryResponse("live", categoryId, cached).take(limit)
                if (categoryId == null || cachedVisible.isNotEmpty()) {
                    cachePreview(cacheKey, cachedVisible)
                    return cachedVisible
                }
                // A prefix that yields nothing visible is deleted so it is not read again.
                catalogStore.delete(credentials.first, firstPageKey)
            }
        val mutex = contentMutexes.getOrPut(cacheKey) { Mutex() }
        try {
            mutex.withLock {
                // Another caller may have filled the preview while this one waited for the lock.
                previewCache[cacheKey]?.let { return it.take(limit) }
                val scanLimit = previewScanLimit(limit, categoryId)
                // Without a category the result is capped at the requested limit.
                val effectiveScan = if (categoryId == null) limit else scanLimit
                val items = try {
                    val fetched = fetchLiveContents(credentials.first, credentials.second, categoryId, scanLimit = scanLimit, resultLimit = effectiveScan)
                    val visibleFetched = validateDirectCategoryResponse("live", categoryId, fetched)
                    visibleFetched.take(limit)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }.ifEmpty {
                    recoverStaleCatalogPrefix(credentials.first, firstPageKey, "live", categoryId, limit)
                }
                // An empty result clears the entry, so the next call retries instead of returning
                // an empty cached list.
                if (items.isNotEmpty()) cachePreview(cacheKey, items) else previewCache.remove(cacheKey)
                return items
            }
        } finally {
            // The two-argument remove only drops this exact mutex, leaving a newer one in place.
            contentMutexes.remove(cacheKey, mutex)
        }
    }

    companion object {
        // Shared content caches, keyed by "<type>:<category>" (e.g. "live:all").
        internal val contentCache = ConcurrentHashMap<String, List<Content>>()
        internal val previewCache = ConcurrentHashMap<String, List<Content>>()
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
    }
}
