/*
 * Serves the movie, series and live catalogs by type, either whole or sliced to one category, and
 * builds a keyword-matched catalog from movie and series categories. Local store reads go through
 * readLocal, which turns a SQLite failure into null so callers can fall back to the full catalog.
 * checkedLocal also returns null once the account has changed. localSnapshot returns the account
 * key when a snapshot exists and, on request, starts a background reload of a stale type. That
 * reload runs at most once per 30 seconds for each account and type, and the companion state is
 * shared by every instance.
 */
package com.zalrevan.app.data

import android.database.sqlite.SQLiteException
import android.os.SystemClock
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContentRepository {
    companion object {
        /**
         * Background reloads run here on the IO pool, and the SupervisorJob stops one failed
         * reload from cancelling the others.
         */
        private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Maps "account:type" to the elapsedRealtime of the last reload started, which throttles
         * repeats.
         */
        private val localRefreshAttempts = ConcurrentHashMap<String, Long>()
        @Volatile
        internal var categoriesCache: List<Category>? = null
    }

    suspend fun getCuratedCatalog(keywords: List<String>): List<Content> {
        // The cached categories are only usable when they cover both movie and series types.
        val categories = categoriesCache?.takeIf { cache ->
            setOf("vod", "series").all { type -> cache.any { normalizeCategoryType(it.type) == type } }
        } ?: (getCategories("vod") + getCategories("series"))
        // A category matches when any keyword is a case-insensitive substring of its name, so
        // "kids" matches "Kids Movies", and only the vod and series types are kept.
        val matched = categories.filter { category ->
            keywords.any { category.name.contains(it, ignoreCase = true) } &&
                normalizeCategoryType(category.type) in setOf("vod", "series")
        }
        val result = ArrayList<Content>()
        for ((type, group) in matched.groupBy { normalizeCategoryType(it.type) }) {
            // A type that normalizes to null cannot be resolved, so its categories are skipped.
            if (type == null) continue
            val ids = HashSet<Int>()
            val names = HashSet<String>()
            for (category in group) {
                val target = resolveCategoryTarget(type, category.id, category.name, false)
                ids.addAll(target.ids)
                names.addAll(target.normalizedNames)
            }
            // Prefer locally stored rows; fall back to the full catalog of that type.
            val rows = localCategoryRows(type, ids, names) ?: getCanonicalCatalog(type)
            // The resolved names are used only for the local lookup, while membership is decided
            // by categoryId alone.
            val members = withContext(Dispatchers.Default) {
                rows.filter { it.categoryId in ids }
            }
            result.addAll(members)
        }
        return result
    }

    suspend fun getAllMovies(categoryId: Int? = null): List<Content> {
        val items = getCanonicalCatalog("vod")
        return if (categoryId != null) cachedCategorySlice(items, categoryId) else items
    }

    suspend fun getAllSeries(categoryId: Int? = null): List<Content> {
        val items = getCanonicalCatalog("series")
        return if (categoryId != null) cachedCategorySlice(items, categoryId) else items
    }

    suspend fun getAllLiveStreams(categoryId: Int? = null): List<Content> {
        val items = getCanonicalCatalog("live")
        return if (categoryId != null) cachedCategorySlice(items, categoryId) else items
    }

    internal fun localAccountKey(): String {
        val (user, password) = credentials()
        return LocalCatalogStore.accountKey("https://catalog.example/", user, password)
    }

    internal suspend fun <T> readLocal(
        block: suspend () -> T
    ): T? {
        return try {
            block()
        } catch (e: SQLiteException) {
            PerformanceTrace.error("local_catalog_unavailable", e)
            null
        }
    }

    internal suspend fun <T> checkedLocal(account: String, block: suspend () -> T): T? {
        return readLocal {
            // The key is recomputed when the block is about to run, so an account switch since the
            // caller read it gives null instead of another account's rows.
            if (localAccountKey() == account) block() else null
        }
    }

    internal suspend fun localSnapshot(type: String, refresh: Boolean = false): String? {
        val account = localAccountKey()
        // A missing snapshot and a database error both end here with null.
        val updatedAt = readLocal {
            LocalCatalogStore.snapshotUpdatedAt(account, type)
        } ?: return null
        if (refresh) {
            val age = System.currentTimeMillis() - updatedAt
            // A snapshot older than 900000 ms (15 minutes), or dated in the future so its age is
            // negative, counts as stale, and no reload starts while playback has priority.
            if (age !in 0..15 * 60 * 1000L && !playbackHasPriority()) {
                val key = "$account:$type"
                val now = SystemClock.elapsedRealtime()
                val shouldStart = synchronized(localRefreshAttempts) {
                    val last = localRefreshAttempts[key]
                    // Reading and writing the timestamp under one lock stops two callers from both
                    // starting a reload; a last attempt 20000 ms ago blocks, one 31000 ms ago
                    // allows.
                    if (last == null || now - last !in 0..30_000L) {
                        localRefreshAttempts[key] = now
                        true
                    } else {
                        false
                    }
                }
                if (shouldStart) cacheScope.launch {
                    // Both checks repeat here because the coroutine may run after an account
                    // switch or after playback has begun.
                    if (localAccountKey() != account) return@launch
                    if (playbackHasPriority()) return@launch
                    when (type) {
                        LocalCatalogStore.LIVE -> getCanonicalCatalog("live")
                        LocalCatalogStore.VOD -> getCanonicalCatalog("vod")
                        LocalCatalogStore.SERIES -> getCanonicalCatalog("series")
                        LocalCatalogStore.CATEGORIES -> {
                            getCategories("live")
                            getCategories("vod")
                            getCategories("series")
                        }
                    }
                }
            }
        }
        return account
    }

}
