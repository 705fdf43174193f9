/*
 * Loads and caches the category list shared by every repository instance, with the state kept in
 * the companion object and guarded by one coroutine mutex. A fast path outside the lock returns
 * the cache when every requested type was refreshed within 15 minutes. Otherwise the lock
 * re-checks freshness and tries the screen API. Only while that API is disabled does it fall back
 * to per-type legacy fetches with one retry. Successful paths update the cache, the per-type
 * refresh timestamps and the generation counter, which lets waiting callers see that another
 * refresh finished.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryMenuPolicy
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class ContentRepository. This part loads the category list for the
// requested types: it reuses recent results, fetches from the screen API or the legacy source,
// refreshes the caches and timestamps, and falls back to the previous list when nothing arrives.
// Members used here and declared in other parts:
//   private suspend fun fetchCategoryNamesForType(username: String, password: String, type: String): Pair<String, List<Category>>?
//   internal suspend fun invalidateChangedCategoryCaches(username: String, previous: List<Category>, fresh: List<Category>)
//   internal fun normalizeCategoryType(type: String?): String?
//   internal fun credentials(): Pair<String, String>
// and, in the companion object:
//   fun categoriesWereRefreshedRecently(types: Set<String>, withinMs: Long): Boolean
//   private fun updateCategoryPolicies(list: List<Category>, replaceAll: Boolean)
//   private fun categoryNavigationIdentity(category: Category): String
class ContentRepository {

    companion object {
        /**
         * Volatile so the lock-free read on the fast path sees the list last written inside the
         * lock.
         */
        @Volatile private var categoriesCache: List<Category>? = null
        /**
         * Bumped on every screen API refresh, but on the legacy path only when the visible
         * navigation identities change. Compared with the value a caller captured before waiting
         * on the mutex.
         */
        private val categoriesGeneration = AtomicLong(0)
        /**
         * Maps a type to the elapsedRealtime of its last successful refresh. That clock is
         * monotonic, so wall-clock changes do not affect freshness.
         */
        private val categoryRefreshAtMs = ConcurrentHashMap<String, Long>()
        private val categoriesMutex = Mutex()
    }

    /**
     * Loads the categories for [requestedTypes], reusing results that were refreshed recently.
     * The screen API is tried first; the legacy per-type fetch is used only while the screen
     * API is disabled.
     */
    internal suspend fun ensureCategoryNames(forceRefresh: Boolean, requestedTypes: Set<String>): List<Category> {
        // Captured before taking the lock so a forced caller can tell whether another refresh
        // completed while it waited.
        val startedGeneration = categoriesGeneration.get()
        // 900000 ms = 15 minutes
        val freshlyReadyWithoutRefresh = categoriesWereRefreshedRecently(requestedTypes, 900_000L)
        if (!forceRefresh && freshlyReadyWithoutRefresh) {
            categoriesCache?.let { return it }
        }
        return categoriesMutex.withLock {
            // A forced refresh that waited for another refresh reuses its result
            // when that refresh completed within the last 5 seconds.
            if (forceRefresh &&
                categoriesGeneration.get() != startedGeneration &&
                categoriesWereRefreshedRecently(requestedTypes, 5_000L)
            ) {
                categoriesCache?.let { return@withLock it }
            }
            // Re-checked under the lock because another caller may have refreshed while this one
            // waited.
            if (!forceRefresh && categoriesWereRefreshedRecently(requestedTypes, 900_000L)) {
                categoriesCache?.let { return@withLock it }
            }
            val previousCategories = categoriesCache.orEmpty()
            // singleOrNull passes the type only when exactly one is requested, and null for zero
            // or several types.
            val screenCategories = ScreenApiGateway.categories(requestedTypes.singleOrNull(), forceRefresh)
            val screenList = screenCategories?.takeIf { it.isNotEmpty() }
            if (screenList != null) {
                val screenCategoriesFiltered = screenList
                    .filter(CategoryMenuPolicy::shouldExposeCategory)
                // Example: the cache holds live and vod categories and requestedTypes is {vod}.
                // The old vod entries are dropped, the new vod list is appended, and duplicates by
                // (type, id) are removed, keeping the first occurrence.
                val finalCategories = if (requestedTypes.size == 1) {
                    // A single-type refresh replaces only that type; the other
                    // types keep their previous categories.
                    val requestedType = requestedTypes.single()
                    (previousCategories.filter { normalizeCategoryType(it.type) != requestedType } + screenCategoriesFiltered)
                        .distinctBy { (normalizeCategoryType(it.type) ?: "") to it.id }
                } else {
                    screenCategoriesFiltered
                }
                // Policies are built from the unfiltered screen list, so categories hidden from
                // the menu still reach them.
                updateCategoryPolicies(screenList, replaceAll = requestedTypes.size != 1)
                categoriesCache = finalCategories
                categoriesGeneration.incrementAndGet()
                val readyAt = SystemClock.elapsedRealtime()
                requestedTypes.forEach { categoryRefreshAtMs[it] = readyAt }
                PerformanceTrace.event(
                    "categories_screen_api",
                    "types=${requestedTypes.joinToString()}, items=${screenCategoriesFiltered.size}"
                )
                return@withLock finalCategories
            }
            if (ScreenApiGateway.enabled) {
                // While the screen API is enabled there is no legacy fetch;
                // the previous categories are returned instead.
                PerformanceTrace.event(
                    "categories_screen_api_no_legacy_fetch",
                    "types=${requestedTypes.joinToString()}"
                )
                // Nothing is cached and no timestamp changes here, so the next call tries the
                // screen API again.
                return@withLock previousCategories.filter(CategoryMenuPolicy::shouldExposeCategory)
            }
            val (username, password) = credentials()
            val fetched = linkedMapOf<String, List<Category>>()
            // Entries are stored under the key returned by the fetch, while the retry check looks
            // them up by the requested type.
            requestedTypes.forEach { type ->
                fetchCategoryNamesForType(username, password, type)?.let { (key, categories) ->
                    fetched[key] = categories
                }
                val value = fetched[type]
                // One retry after a short pause when the type came back missing or empty.
                if (value == null || value.isEmpty()) {
                    // delay suspends while the mutex is held, so other callers wait through the
                    // retries.
                    delay(220)
                    fetchCategoryNamesForType(username, password, type)?.let { (key, categories) ->
                        fetched[key] = categories
                    }
                }
            }
            val nonEmpty = fetched.filterValues { it.isNotEmpty() }
            // When nothing arrives, the previous list is returned even if stale; the exception is
            // thrown only when there is no previous list either.
            if (nonEmpty.isEmpty()) {
                return@withLock previousCategories.ifEmpty {
                    throw IllegalStateException("Não foi possível carregar as categorias do servidor")
                }
            }
            // Only types that returned categories get a new timestamp; the
            // others keep their old one and are retried later.
            val refreshedAt = SystemClock.elapsedRealtime()
            nonEmpty.keys.forEach { categoryRefreshAtMs[it] = refreshedAt }
            // Types are rebuilt in the fixed order live, vod, series. A type not fetched keeps its
            // previous categories, and types outside these three are dropped.
            val fresh = listOf("live", "vod", "series").flatMap { type ->
                nonEmpty[type] ?: previousCategories.filter { normalizeCategoryType(it.type) == type }
            }.distinctBy { (normalizeCategoryType(it.type) ?: "") to it.id }
            // Only categories exposed by the menu policy are kept.
            val finalCategories = fresh
                .filter(CategoryMenuPolicy::shouldExposeCategory)
            if (fresh.isEmpty()) return@withLock finalCategories.ifEmpty { previousCategories }
            // Identities are compared as sets, so reordering alone does not bump the generation.
            val previousVisible = previousCategories.map(::categoryNavigationIdentity).toSet()
            val freshVisible = finalCategories.map(::categoryNavigationIdentity).toSet()
            // Receives the unfiltered previous list and the filtered new one.
            invalidateChangedCategoryCaches(username, previousCategories, finalCategories)
            updateCategoryPolicies(nonEmpty.values.flatten(), replaceAll = false)
            categoriesCache = finalCategories
            if (previousVisible != freshVisible) {
                categoriesGeneration.incrementAndGet()
            }
            // The cache holds the filtered list, but the caller gets the previous list when that
            // filtered list is empty.
            return@withLock finalCategories.ifEmpty { previousCategories }
        }
    }
}
