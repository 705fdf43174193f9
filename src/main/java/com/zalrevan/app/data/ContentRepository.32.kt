/*
 * Holds process-wide catalog state for browsing and playback: content, preview and metadata
 * caches, per-type category visibility sets, and the jobs and deferred requests that load
 * catalogs. Visibility checks run ContentVisibilityPolicy first, then the blocked and visible
 * category id sets kept in the companion maps. Playback start and memory pressure share the same
 * release paths: prioritizePlayback and releaseLargeCatalogs cancel pending writes and catalog
 * loads through cancelCatalogLoads. Cache writers cap their size by evicting keys other than the
 * one just written and the per-type ":all" entries.
 */
package com.zalrevan.app.data

import android.content.ComponentCallbacks2
import android.net.Uri
import android.os.SystemClock
import android.util.LruCache
import com.zalrevan.app.data.tmdb.TmdbMetadataRepository
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.XtreamSeriesInfo
import com.zalrevan.app.model.XtreamVodInfoResponse
import com.zalrevan.app.util.ArtworkPreloader
import com.zalrevan.app.util.CategoryMenuPolicy
import com.zalrevan.app.util.ContentVisibilityPolicy
import java.text.Normalizer
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * All state lives in the companion, so every instance reads and writes the same caches.
 */
class ContentRepository {

    companion object {
        private var warmJob: Job? = null
        /**
         * Volatile so playbackHasPriority on other threads sees the latest deadline written by
         * prioritizePlayback; it is an elapsedRealtime timestamp, so 0 means no window is open.
         */
        @Volatile
        private var playbackPriorityUntilMs: Long = 0L
        private val visibleCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val hardBlockedCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        internal val contentCache = ConcurrentHashMap<String, List<Content>>()
        internal val previewCache = ConcurrentHashMap<String, List<Content>>()
        private val movieBackdropCache = LruCache<Int, String>(64)
        /**
         * Insertion-ordered set that recordBackdropMiss keeps in recency order and caps at 96;
         * every access locks on the set itself because it is not thread-safe.
         */
        private val movieBackdropMisses = LinkedHashSet<Int>()
        private val vodInfoCache = LruCache<Int, XtreamVodInfoResponse>(48)
        private val seriesInfoCache = LruCache<Int, XtreamSeriesInfo>(32)
        private val vodInfoMutexes = ConcurrentHashMap<Int, Mutex>()
        private val seriesInfoMutexes = ConcurrentHashMap<Int, Mutex>()
        private val staleContentIdentities = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        /**
         * Values are elapsedRealtime timestamps per type, read by categoriesWereRefreshedRecently.
         */
        private val categoryRefreshAtMs = ConcurrentHashMap<String, Long>()
        internal val pendingCatalogWrites = ConcurrentHashMap<String, Job>()
        internal val navigationPages = NavigationPageCache<BrowseKey, BrowsePage>(16, 300_000L)
        internal val canonicalRequests = ConcurrentHashMap<String, Deferred<List<Content>>>()
        internal val preparedIndexes = ConcurrentHashMap<String, PreparedCatalog>()
        internal val canonicalLoadedAtMs = ConcurrentHashMap<String, Long>()

        /**
         * Checks run in a fixed order: policy, then no membership hides, then any hard-blocked id
         * hides, then the visible set. A movie in categories {5, 9} with 9 blocked for "vod" is
         * hidden even when 5 is visible.
         */
        fun isCatalogVisible(content: Content): Boolean {
            if (!ContentVisibilityPolicy.shouldShow(content)) return false

            val type = when (content.type) {
                ContentType.MOVIE -> "vod"
                ContentType.SERIES -> "series"
                ContentType.LIVE -> "live"
            }
            val memberships = catalogMemberships(content, type)
            if (memberships.isEmpty()) return false

            val blocked = hardBlockedCategoryIdsByType[type].orEmpty()
            if (memberships.any(blocked::contains)) return false

            val visible = visibleCategoryIdsByType[type].orEmpty()
            // Without a known visible-category set, fall back to the category name check.
            if (visible.isEmpty()) {
                return !CategoryMenuPolicy.isBlockedCategoryName(content.categoryName, type)
            }
            return memberships.any(visible::contains)
        }

        /**
         * Maps localized aliases to the three canonical type keys; unknown values pass through
         * trimmed and lowercased, and null becomes an empty string. For example " Filmes " gives
         * "vod".
         */
        internal fun normalizeStaticCategoryType(type: String?): String =
            when (type?.trim()?.lowercase()) {
                "movie", "movies", "filme", "filmes", "vod" -> "vod"
                "series", "série", "serie", "séries" -> "series"
                "live", "stream", "streams" -> "live"
                else -> type?.trim()?.lowercase().orEmpty()
            }

        /**
         * NFD decomposition plus removing combining marks turns accented letters into plain ones,
         * then each run of other characters becomes one space, so "Séries & Novelas!" becomes
         * "series novelas".
         */
        private fun normalizeCategoryLabelStatic(value: String): String {
            val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
                .replace("\\p{M}+".toRegex(), "")
            return normalized.lowercase()
                .replace("[^a-z0-9]+".toRegex(), " ")
                .trim()
        }

        /**
         * True only when every requested type has a recorded refresh inside the window; an empty
         * set or a non-positive window gives false. Refreshed at 1000 with now 4000 gives age
         * 3000, which passes for withinMs 5000.
         */
        fun categoriesWereRefreshedRecently(types: Set<String>, withinMs: Long): Boolean {
            if (types.isEmpty() || withinMs <= 0L) return false
            val now = SystemClock.elapsedRealtime()
            return types.all { type ->
                val refreshedAt = categoryRefreshAtMs[type] ?: return@all false
                val age = now - refreshedAt
                age in 0..withinMs
            }
        }

        /**
         * Drops full catalogs, pages and prepared indexes but keeps previewCache and metadata, so
         * small previews survive.
         */
        fun releaseLargeCatalogs() {
            navigationPages.clear()
            pendingCatalogWrites.values.forEach { it.cancel() }
            pendingCatalogWrites.clear()
            cancelCatalogLoads()
            preparedIndexes.clear()
            contentCache.clear()
            canonicalLoadedAtMs.clear()
        }

        /**
         * The per-id mutexes are cleared together with the caches they guard.
         */
        fun clearMetadataMemory() {
            movieBackdropCache.evictAll()
            synchronized(movieBackdropMisses) {
                movieBackdropMisses.clear()
            }
            vodInfoCache.evictAll()
            seriesInfoCache.evictAll()
            vodInfoMutexes.clear()
            seriesInfoMutexes.clear()
            TmdbMetadataRepository.clearCache()
        }

        /**
         * RUNNING_LOW and higher levels, or UI_HIDDEN, drop large catalogs; BACKGROUND and higher
         * also clear metadata and shrink previews to 12 entries.
         */
        fun trimMemory(level: Int) {
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
            ) {
                releaseLargeCatalogs()
            }
            if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                clearMetadataMemory()
                trimPreviewCache(protectedKey = null, targetSize = 12)
            }
        }

        /**
         * Stores at most the first 200 items; past 36 keys it trims back to 36 while sparing the
         * key just written.
         */
        internal fun cachePreview(key: String, contents: List<Content>) {
            if (contents.isEmpty()) return
            previewCache[key] = contents.take(200)
            if (previewCache.size > 36) {
                trimPreviewCache(protectedKey = key, targetSize = 36)
            }
        }

        /**
         * Lists over 40000 items are not kept, and any earlier entry and prepared index for that
         * key are dropped. Past 3 keys, it evicts in map iteration order, skipping the new key and
         * ":all" keys; with 5 keys it removes up to 2, and the map can stay above 3 when those
         * skipped keys alone exceed it.
         */
        internal fun cacheContent(key: String, contents: List<Content>) {
            if (contents.isEmpty()) return
            if (contents.size > 40000) {
                contentCache.remove(key)
                preparedIndexes.remove(key)
                return
            }
            contentCache[key] = contents
            if (contentCache.size > 3) {
                val expendable = contentCache.keys
                    .asSequence()
                    .filter { it != key && !it.endsWith(":all") }
                    .take((contentCache.size - 3).coerceAtLeast(0))
                    .toList()
                expendable.forEach { staleKey ->
                    contentCache.remove(staleKey)
                    preparedIndexes.remove(staleKey)
                }
            }
        }

        /**
         * The target never goes below 3, and protectedKey and the three ":all" previews are never
         * removed; 40 entries with target 36 remove up to 4 others.
         */
        private fun trimPreviewCache(protectedKey: String? = null, targetSize: Int = 36) {
            val minimumSize = targetSize.coerceAtLeast(3)
            if (previewCache.size <= minimumSize) return
            val protectedFallbacks = setOf("preview:vod:all", "preview:series:all", "preview:live:all")
            previewCache.keys
                .asSequence()
                .filter { it != protectedKey && it !in protectedFallbacks }
                .take((previewCache.size - minimumSize).coerceAtLeast(0))
                .toList()
                .forEach(previewCache::remove)
        }

        private fun hasBackdropMiss(contentId: Int): Boolean =
            synchronized(movieBackdropMisses) { contentId in movieBackdropMisses }

        /**
         * Removing then re-adding moves the id to the end, so the iterator's first element is
         * always the oldest and is evicted while the set exceeds 96.
         */
        private fun recordBackdropMiss(contentId: Int) {
            synchronized(movieBackdropMisses) {
                movieBackdropMisses.remove(contentId)
                movieBackdropMisses.add(contentId)
                while (movieBackdropMisses.size > 96) {
                    movieBackdropMisses.iterator().also { iterator ->
                        iterator.next()
                        iterator.remove()
                    }
                }
            }
        }

        /**
         * The deadline only moves forward: a later 5-second call cannot shorten an earlier
         * 30-second window, and negative windows count as 0.
         */
        fun prioritizePlayback(windowMs: Long = 30_000L) {
            ArtworkPreloader.cancel()
            cancelCatalogLoads()
            val until = SystemClock.elapsedRealtime() + windowMs.coerceAtLeast(0L)
            if (until > playbackPriorityUntilMs) playbackPriorityUntilMs = until
            ApiClient.cancelApiRequests()
            pendingCatalogWrites.values.forEach { it.cancel() }
            pendingCatalogWrites.clear()
        }

        /**
         * Only ":all" writes are cancelled; remove(key, job) deletes the entry only if it still
         * maps to that same job, so a replacement registered meanwhile survives.
         */
        fun prioritizeHome() {
            pendingCatalogWrites.entries
                .filter { it.key.endsWith(":all") }
                .forEach { (key, job) ->
                    job.cancel()
                    pendingCatalogWrites.remove(key, job)
                }
        }

        /**
         * The lock on canonicalRequests makes cancelling and clearing one step for other code that
         * locks the same map.
         */
        fun cancelCatalogLoads() {
            warmJob?.cancel()
            warmJob = null
            synchronized(canonicalRequests) {
                canonicalRequests.values.forEach { it.cancel() }
                canonicalRequests.clear()
            }
        }

        internal fun playbackHasPriority(): Boolean =
            SystemClock.elapsedRealtime() < playbackPriorityUntilMs

        /**
         * Usable direct sources win, videoUrl before directSourceUrl; a YouTube page link in
         * either gives null instead of a built URL. Otherwise it needs non-blank credentials and
         * builds a typed path, with series always null here. Movie id 42 with extension "MKV" ends
         * in "/movie/<user>/<pass>/42.mkv".
         */
        fun resolvePlaybackUrl(content: Content): String? {
            ContentVisibilityPolicy.usableDirectSource(content.videoUrl)?.let { return it }
            ContentVisibilityPolicy.usableDirectSource(content.directSourceUrl)?.let { return it }
            if (ContentVisibilityPolicy.isYoutubePageUrl(content.videoUrl) ||
                ContentVisibilityPolicy.isYoutubePageUrl(content.directSourceUrl)
            ) {
                return null
            }

            val username = ApiClient.getUsername()?.takeIf { it.isNotBlank() } ?: return null
            val password = ApiClient.getPassword()?.takeIf { it.isNotBlank() } ?: return null
            val base = "https://media-server.example/".removeSuffix("/")

            return when (content.type) {
                ContentType.MOVIE -> {
                    val ext = safeContainerExtension(content.containerExtension, "mp4")
                    "$base/movie/${Uri.encode(username)}/${Uri.encode(password)}/${content.id}.$ext"
                }

                ContentType.SERIES -> null

                ContentType.LIVE -> {
                    val ext = safeContainerExtension(content.containerExtension, "ts")
                    "$base/live/${Uri.encode(username)}/${Uri.encode(password)}/${content.id}.$ext"
                }
            }
        }

        /**
         * Keeps only the segment after the last slash, before any query, without a leading dot,
         * and accepts it only if it is 2 to 8 lowercase letters or digits. ".MKV" gives "mkv",
         * while "video.mp4" keeps its dot, fails the pattern and yields the fallback.
         */
        internal fun safeContainerExtension(raw: String?, fallback: String): String {
            val clean = raw.orEmpty()
                .trim()
                .substringBefore('?')
                .substringAfterLast('/')
                .removePrefix(".")
                .lowercase()
            return clean.takeIf { it.matches(Regex("[a-z0-9]{2,8}")) } ?: fallback
        }

        fun isKnownStaleIdentity(content: Content): Boolean =
            staleContentIdentities.contains(contentIdentityKey(content))

        /**
         * Seeing content here removes its stale mark as a side effect. Unlike isCatalogVisible,
         * empty memberships pass and the visible set is ignored; only hard-blocked ids hide.
         * Memberships merge a positive categoryId, positive categoryIds and ids matched by
         * category name.
         */
        fun isScreenApiVisible(content: Content): Boolean {
            staleContentIdentities.remove(contentIdentityKey(content))
            if (!ContentVisibilityPolicy.shouldShow(content)) return false

            val type = when (content.type) {
                ContentType.MOVIE -> "vod"
                ContentType.SERIES -> "series"
                ContentType.LIVE -> "live"
            }
            val memberships = buildSet {
                content.categoryId?.takeIf { it > 0 }?.let(::add)
                content.categoryIds.orEmpty().filter { it > 0 }.forEach(::add)
                addAll(exactCategoryIdsByName(type, content.categoryName))
            }
            val blocked = hardBlockedCategoryIdsByType[type].orEmpty()
            if (memberships.isNotEmpty() && memberships.any(blocked::contains)) return false

            return true
        }

    }
}
