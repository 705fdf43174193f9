/*
 * Serves per-type content catalogs, preferring a local copy for the current account and otherwise
 * an in-memory list that counts as fresh for 900,000 ms after loading. Concurrent loads of the
 * same catalog share one Deferred in canonicalRequests, and loadCanonicalCatalog serialises the
 * actual source load with a per-key Mutex. It also loads navigation catalogs type by type, and
 * runs at most one search-index job per account and type.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Excerpt of ContentRepository, showing the part that loads and caches catalogs,
// prepares navigation catalogs and schedules the local search index.
// Members used here but declared in other parts of the class:
//   suspend fun requireLocalCatalog(type: String): String
//   fun localAccountKey(): String
//   suspend fun <T> checkedLocal(account: String, block: suspend () -> T): T
//   suspend fun localSnapshot(type: String, refresh: Boolean = false): String?
//   suspend fun <T> withCatalogActivity(block: suspend () -> T): T
class ContentRepository {
    companion object {
        /**
         * Keyed "$type:all"; an entry is only served while canonicalLoadedAtMs holds a recent time
         * for the same key.
         */
        internal val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
        /**
         * SupervisorJob keeps one failed load or index job from cancelling the others in this
         * scope.
         */
        private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        internal val localSearchIndexJobs = ConcurrentHashMap<String, Job>()
        internal val canonicalRequests = ConcurrentHashMap<String, Deferred<List<Content>>>()
        internal val canonicalLoadedAtMs = ConcurrentHashMap<String, Long>()
    }

    internal suspend fun getCanonicalCatalog(type: String): List<Content> {
        localSnapshot(type)?.let { account ->
            checkedLocal(account) { readLocalCatalog(account, type) }?.let { cached ->
                return withContext(Dispatchers.Default) { cached.copyCatalog() }
            }
        }
        return awaitCanonicalCatalog(type)
    }

    internal suspend fun awaitCanonicalCatalog(type: String): List<Content> {
        val cacheKey = "$type:all"
        val loadedAt = canonicalLoadedAtMs[cacheKey]
        // Example: loaded at 1,000,000 and now 1,500,000 gives 500,000, inside the range, so the
        // cached list is returned; a negative difference is treated as stale.
        if (
            loadedAt != null &&
            SystemClock.elapsedRealtime() - loadedAt in 0..900_000L
        ) {
            contentCache[cacheKey]?.let { return it }
        }
        // One shared request per catalog; concurrent callers await the same load.
        val request = synchronized(canonicalRequests) {
            // Starting lazily lets the map entry and completion handler be set before the load can
            // run or finish.
            canonicalRequests[cacheKey] ?: cacheScope.async(start = CoroutineStart.LAZY) {
                loadCanonicalCatalog(type)
            }.also { started ->
                canonicalRequests[cacheKey] = started
                started.invokeOnCompletion {
                    synchronized(canonicalRequests) {
                        // The identity check keeps a newer request under the same key from being
                        // removed.
                        if (canonicalRequests[cacheKey] === started) canonicalRequests.remove(cacheKey)
                    }
                }
                started.start()
            }
        }
        // A failed load rethrows its exception to every caller awaiting it.
        return request.await()
    }

    fun warmHomeCatalogs() {
        // Warm-up is skipped; catalogs are loaded on demand.
        PerformanceTrace.event("catalog_warm_skipped_hyper_lazy")
    }

    suspend fun prepareNavigationCatalogs(types: List<String> = listOf("vod", "series", "live")) {
        // Any other type throws IllegalArgumentException before anything is loaded.
        require(types.all { it in setOf("vod", "series", "live") })
        val accountAtStart = localAccountKey()
        // Stops when the account changes; other failures are logged per type.
        for (type in types.distinct()) {
            try {
                if (localAccountKey() != accountAtStart) throw CancellationException("Session changed")
                requireLocalCatalog(type)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("navigation_prepare_failed", error, "type=$type")
            }
        }
    }

    internal fun scheduleLocalSearchIndex(account: String, type: String, expectedUpdated: Long) {
        val prefix = "$account:$type:"
        val key = "$prefix$expectedUpdated"
        val current = localSearchIndexJobs[key]
        // A finished job under the same key is replaced, not reused.
        if (current?.isActive == true) return
        // Example: scheduling "a:vod:5" cancels a running "a:vod:4"; the trailing colon keeps
        // "a:vodx:" from matching.
        localSearchIndexJobs.entries
            .filter { it.key.startsWith(prefix) && it.key != key }
            .forEach { (staleKey, staleJob) ->
                if (localSearchIndexJobs.remove(staleKey, staleJob)) staleJob.cancel()
            }
        val started = cacheScope.launch {
            buildLocalSearchIndex(account, type, expectedUpdated)
        }
        localSearchIndexJobs[key] = started
        // Two-argument remove only clears the entry if it still maps to this job.
        started.invokeOnCompletion { localSearchIndexJobs.remove(key, started) }
    }

    suspend fun homeCatalogsAreFresh(maxAgeMs: Long): Boolean {
        val account = localAccountKey()
        return listOf("vod", "series").all { type ->
            val checkedAt = checkedLocal(account) { homeCatalogCheckedAt(account, type) }
                ?: return false
            // Example: maxAgeMs 60,000 and a check 30,000 ms ago counts as fresh; a future
            // timestamp does not.
            System.currentTimeMillis() - checkedAt in 0..maxAgeMs
        }
    }

    internal suspend fun loadCanonicalCatalog(type: String): List<Content> {
        val key = "$type:all"
        fun freshMemory(): List<Content>? {
            val loadedAt = canonicalLoadedAtMs[key] ?: return null
            return contentCache[key]?.takeIf { SystemClock.elapsedRealtime() - loadedAt in 0..900_000L }
        }
        freshMemory()?.let { return it }
        val mutex = contentMutexes.getOrPut(key) { Mutex() }
        return mutex.withLock {
            // Rechecked under the lock because a previous holder may already have filled the
            // cache.
            freshMemory()?.let { return@withLock it }
            withCatalogActivity { loadCatalogFromSource(type, key) }
        }
    }

}
