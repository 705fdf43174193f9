/*
 * Loads one catalog type for the current account, using a disk seed only when no local catalog
 * exists and otherwise fetching and parsing the type's API body. The result is checked against the
 * active session, validated and deduplicated, then committed to local storage, which may schedule
 * a search index build. When fresh network data changed the catalog, in-memory caches, pending
 * writes and the disk store for that type are cleared and rewritten. The result is then cached
 * under key and the shared local revision is bumped.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class CanonicalCatalogLoad(
    private val repository: ContentRepository,
    private val type: String,
    private val key: String,
) {
    suspend fun load(): List<Content> {
        repository.ensureCategoryNames(forceRefresh = false, requestedTypes = setOf(type))
        val (base, user) = repository.credentials()
        val account = repository.localAccountKey()
        val existing = repository.readLocal { ContentRepository.localCatalog.updatedAt(account, type) }
        // The disk seed is only consulted when no local catalog exists yet.
        val seedHit =
            if (existing != null) {
                null
            } else {
                ContentRepository.catalogStore.read(base, key, 900_000L)
            }
        val loaded =
            seedHit
                ?: when (type) {
                    "live" -> repository.parseLiveBody(repository.api.getLiveStreamsBody(base, user), Int.MAX_VALUE)
                    "vod" -> repository.parseVodBody(repository.api.getVodStreamsPreview(base, user), Int.MAX_VALUE)
                    "series" -> repository.parseSeriesBody(repository.api.getSeriesPreview(base, user), Int.MAX_VALUE)
                    else -> throw IllegalArgumentException("Unknown catalog type")
                }
        // After the possibly slow fetch, both cancellation and an account switch abort the load,
        // so one account's data is never committed under another account's key.
        currentCoroutineContext().ensureActive()
        if (repository.localAccountKey() != account) throw CancellationException("Session changed")
        val renderableItems =
            CatalogDisplayDeduplicator.collapse(
                repository.validateDirectCategoryResponse(type = type, requestedId = null, items = loaded),
            )
        val commitStartedMs = PerformanceTrace.now()
        // Freshly fetched data is stamped with the wall clock; seeded data gets 0.
        val fetchedAtMs = if (seedHit == null) System.currentTimeMillis() else 0L
        val commit =
            repository.readLocal {
                CatalogCommit(
                    account = account,
                    type = type,
                    validated = renderableItems,
                    snapshotUpdated = fetchedAtMs,
                )()
            }
        // A commit result exists only when readLocal returned one; index scheduling and the
        // revision bump both require it.
        val ownedCommit = commit != null
        // A missing commit result is treated as a change.
        val commitChanged = commit?.changed ?: true
        PerformanceTrace.mark(
            "local_catalog_commit_attempt",
            commitStartedMs,
            "type=$type, records=${renderableItems.size}, changed=${commit?.changed}",
        )
        if (ownedCommit && renderableItems.isNotEmpty()) {
            val indexed = repository.readLocal { SearchIndexLookup(account, type)() } == true
            // An index is scheduled when the content changed or none exists yet; for example, an
            // unchanged commit with a missing index still schedules one.
            if (commit!!.changed || !indexed) {
                repository.scheduleLocalSearchIndex(account, type, commit.version)
            }
        }
        // The prepared index for this key is dropped on every load, whether or not anything
        // changed.
        ContentRepository.preparedIndexes -= key
        // Seeded data never invalidates caches or gets persisted again; only fresh network data
        // that changed, or that had no commit result, does.
        if (seedHit == null && commitChanged) {
            ContentRepository.contentCache.keys
                .filter { it.startsWith("$type:") }
                .forEach(ContentRepository.contentCache::remove)
            ContentRepository.previewCache.keys
                .filter { it.startsWith("preview:$type:") }
                .forEach(ContentRepository.previewCache::remove)
            // Waiting for in-flight writes for this base and type to finish cancelling keeps them
            // from writing entries after deleteType clears the store.
            ContentRepository.pendingCatalogWrites.entries
                .filter { it.key.startsWith("$base:$type:") }
                .forEach { it.value.cancelAndJoin() }
            ContentRepository.catalogStore.deleteType(base, type)
            repository.persistCatalog(username = base, key = key, contents = renderableItems)
        }
        currentCoroutineContext().ensureActive()
        ContentRepository.cacheContent(key, renderableItems)
        // An empty result is explicitly stored under key as an empty list.
        if (renderableItems.isEmpty()) {
            ContentRepository.contentCache[key] = emptyList()
        }
        // The monotonic clock stamps when this key was last loaded, unaffected by wall clock
        // changes.
        ContentRepository.canonicalLoadedAtMs[key] = SystemClock.elapsedRealtime()
        if (ownedCommit && commit?.changed == true) {
            // Locking on the shared revision holder keeps concurrent loads from losing increments.
            synchronized(ContentRepository.localRevision) {
                ContentRepository.localRevision.value += 1L
            }
        }
        // records counts parsed items before deduplication; visible counts what is returned.
        PerformanceTrace.event(
            "catalog_complete",
            "type=$type, records=${loaded.size}, visible=${renderableItems.size}, disk=${seedHit != null}, changed=${commit?.changed}",
        )
        return renderableItems
    }
}
