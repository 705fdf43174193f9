/*
 * Returns the first non-empty home series list, and each source that supplies one also stores it
 * under the preview key, so later calls stop at the cheaper cache checks. The caches and the
 * per-key mutexes live in the companion object, so every instance in the process shares them.
 */
package com.zalrevan.app.data

import android.content.Context
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Home series loader. It tries the in-memory caches, the home screen API, the local snapshot and the
// catalog store, and falls back to a mutex-guarded preview fetch. The members it relies on are
// declared elsewhere in this class:
//   suspend fun getCategoryPreviewFast(type: String, categoryId: Int, limit: Int): List<Content>
//   suspend fun <T> checkedLocal(account: String, block: suspend () -> T): T
//   suspend fun fetchSeriesContents(username: String, password: String, categoryId: Int?, scanLimit: Int, resultLimit: Int): List<Content>
//   suspend fun validateDirectCategoryResponse(type: String, requestedId: Int?, items: List<Content>): List<Content>
//   fun credentials(): Pair<String, String>
//   fun previewScanLimit(limit: Int, categoryId: Int?): Int
//   fun isScreenApiVisible(content: Content): Boolean
//   fun getCatalogStore(): CatalogCacheStore
//   fun cachePreview(key: String, contents: List<Content>)
//   suspend fun localSnapshot(...)
//   suspend fun recoverStaleCatalogPrefix(...)
class ContentRepository(private val context: Context, private val settings: SettingsRepository) {
    companion object {
        /**
         * Minimum number of items read from the catalog store, so a small request still loads a
         * useful prefix.
         */
        private const val PREVIEW_ITEMS = 24
        /**
         * Fifteen minutes, in milliseconds (900,000).
         */
        private const val CATALOG_TTL_MS = 15 * 60 * 1000L
        private val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val previewCache = ConcurrentHashMap<String, List<Content>>()
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
    }

    suspend fun getHomeSeries(limit: Int, categoryId: Int?): List<Content> {
        // A category request skips every cache below and is handled entirely by the category
        // preview path.
        if (categoryId != null) return getCategoryPreviewFast("series", categoryId, limit)
        val cacheKey = "series:all"
        val previewKey = "preview:series:all"
        // The full content cache is checked before the preview cache, and both results are trimmed
        // to the requested limit.
        contentCache[cacheKey]?.let { return it.take(limit) }
        previewCache[previewKey]?.let { return it.take(limit) }
        // At least 10 items are requested; for example, a limit of 4 asks for 10 and keeps 4.
        // Filtering runs after the trim, so fewer than limit items may come back. An empty or null
        // result falls through to the local snapshot.
        ScreenApiGateway.home(maxOf(limit, 10))?.series?.take(limit)?.filter { isScreenApiVisible(it) }?.takeIf { it.isNotEmpty() }?.let {
            cachePreview(previewKey, it)
            PerformanceTrace.event("home_screen_api", "type=series, items=${it.size}")
            return it
        }
        localSnapshot("series", false)?.let { account ->
            checkedLocal(account) {
                getSeries(0, limit, null)
            }?.let { cachePreview(previewKey, it); return it }
        }
        val (username, password) = credentials()
        // With a limit of 6, the store is asked for a prefix of 24 items.
        getCatalogStore().readPrefix(username, cacheKey, CATALOG_TTL_MS, maxOf(limit, PREVIEW_ITEMS))?.let { cached ->
            val valid = validateDirectCategoryResponse("series", categoryId, cached).take(limit)
            // categoryId is always null here because of the early return at the top, so any prefix
            // the store returns is cached and returned.
            if (categoryId == null || valid.isNotEmpty()) {
                cachePreview(previewKey, valid)
                return valid
            }
            getCatalogStore().delete(username, cacheKey)
        }
        // One fetch per preview key at a time; the mutex entry is dropped once the fetch is done.
        val mutex = contentMutexes.getOrPut(previewKey) { Mutex() }
        try {
            return mutex.withLock {
                // A caller that waited on the mutex picks up the list the previous holder cached
                // instead of fetching again.
                previewCache[previewKey]?.let { return@withLock it.take(limit) }
                val scanLimit = previewScanLimit(limit, categoryId)
                val resultLimit = if (categoryId == null) limit else scanLimit
                val loaded = try {
                    validateDirectCategoryResponse(
                        "series",
                        categoryId,
                        fetchSeriesContents(username, password, categoryId, scanLimit, resultLimit)
                    ).take(limit)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine still stops, while any other
                    // failure becomes an empty list and leads to stale recovery.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                val contents = if (loaded.isEmpty()) {
                    recoverStaleCatalogPrefix(username, cacheKey, "series", categoryId, limit)
                } else {
                    loaded
                }
                if (contents.isNotEmpty()) cachePreview(previewKey, contents)
                else previewCache.remove(previewKey)
                contents
            }
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this exact
            // mutex.
            contentMutexes.remove(previewKey, mutex)
        }
    }
}
