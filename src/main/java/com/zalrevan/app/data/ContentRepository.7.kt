/*
 * Builds catalog and preview lists for a content type. It merges a caller's list with items
 * fetched from root categories, and it serves single-category previews from a chain of caches.
 * Both supplement methods work the same way: they collapse duplicates, keep visible items, cap the
 * size, then walk root categories ranked by preferenceScore descending and id ascending. They do
 * this in waves of CATALOG_SUPPLEMENT_LANE_COUNT and stop once the cap is reached. The preview
 * path tries each cache level before a full scan. The two caches live in the companion object, so
 * every instance shares them.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.CategoryMenuPolicy
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class ContentRepository {

    /**
     * Top-level katalogu ust kategorileri preference skoruna gore tek tek tarayarak
     * tamamlariz.
     */
    suspend fun supplementTopLevelCatalog(type: String, source: List<Content>): List<Content> {
        // This cap bounds both the merged result and each per-category scan. If the source alone
        // fills it, no categories are fetched.
        val maxReferenceCount = 40_000
        var merged = CatalogDisplayDeduplicator.collapse(source)
            .filter { isCatalogVisible(it) }
            .take(maxReferenceCount)
        if (merged.size >= maxReferenceCount) return merged
        val categories = getCategories(type)
            .asSequence()
            .filter(CategoryMenuPolicy::isUsefulOnRoot)
            .filter { it.parent <= 0 }
            .sortedWith(compareByDescending<Category> { it.preferenceScore }.thenBy { it.id })
            .toList()
        if (categories.isEmpty()) return merged
        // With a lane count of 1, each wave holds one category, so categories are scanned one by
        // one in score order. A larger count scans that many at once per wave.
        for (wave in categories.chunked(CATALOG_SUPPLEMENT_LANE_COUNT)) {
            // supervisorScope together with runCatching turns a failing category into an empty
            // list, so sibling scans and the loop continue.
            val extras = supervisorScope {
                wave.map { category ->
                    async {
                        runCatching {
                            scanTopLevelCategory(
                                type = type,
                                categories = listOf(category.id),
                                categoryNames = setOfNotNull(normalizeCategoryName(category.name)),
                                limit = maxReferenceCount,
                                refresh = false,
                                expandGroups = false,
                                preferCache = false
                            )
                        }.getOrDefault(emptyList())
                    }
                }.awaitAll().flatten()
            }
            if (extras.isNotEmpty()) {
                // The current merged list comes first in the concatenation before re-collapsing,
                // so items from a new wave that duplicate it are dropped, and the cap is applied
                // again.
                merged = CatalogDisplayDeduplicator.collapse(merged + extras)
                    .filter { isCatalogVisible(it) }
                    .take(maxReferenceCount)
            }
            // Once the cap is met, the remaining lower-scored categories are never scanned.
            if (merged.size >= maxReferenceCount) break
        }
        return merged
    }

    /**
     * Preview'i preference skoru yuksek ana kategorilerden sirayla limit dolana
     * kadar tamamlar.
     */
    suspend fun completeTopLevelPreview(
        type: String,
        source: List<Content>,
        limit: Int
    ): List<Content> {
        // A non-positive limit returns empty without touching categories or the network.
        if (limit <= 0) return emptyList()
        var merged = CatalogDisplayDeduplicator.collapse(source)
            .filter { isCatalogVisible(it) }
            .take(limit)
        if (merged.size >= limit) return merged
        // Here a failed category lookup falls back to the source-derived list instead of
        // propagating. Cancellation is still rethrown.
        val categories = try {
            getCategories(type)
                .asSequence()
                .filter(CategoryMenuPolicy::isUsefulOnRoot)
                .filter { it.parent <= 0 }
                .sortedWith(compareByDescending<Category> { it.preferenceScore }.thenBy { it.id })
                .toList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        if (categories.isEmpty()) return merged
        val (baseUrl, credentials) = credentials()
        // The per-category fetch is clamped to 12..32. For example, limit 5 gives 12, limit 20
        // gives 20, and limit 100 gives 32.
        val perCategory = maxOf(12, minOf(32, limit))
        // The exclusion list is fixed before the loop from the first 16 initial items, so items
        // added by earlier waves are not excluded from later ones.
        val exclusion = merged.take(16)
        for (wave in categories.chunked(CATALOG_SUPPLEMENT_LANE_COUNT)) {
            // Checks for cancellation between waves, so a cancelled caller stops before the next
            // batch of loads.
            coroutineContext.ensureActive()
            val extras = supervisorScope {
                wave.map { category ->
                    async {
                        runCatching {
                            CategoryRowPrefetchLoader.load(
                                service = service,
                                cacheDir = cacheDir,
                                baseUrl = baseUrl,
                                credentials = credentials,
                                type = type,
                                category = category,
                                alreadyShown = exclusion,
                                maxItems = perCategory
                            )
                        }.getOrDefault(emptyList())
                    }
                }.awaitAll().flatten()
            }
            if (extras.isNotEmpty()) {
                merged = CatalogDisplayDeduplicator.collapse(merged + extras)
                    .filter { isCatalogVisible(it) }
                    .take(limit)
            }
            if (merged.size >= limit) break
        }
        return merged
    }

    suspend fun getCategoryPreviewFast(type: String, categoryId: Int, limit: Int): List<Content> {
        if (limit <= 0 || categoryId <= 0) return emptyList()
        // For example, type "movie" and id 7 give content key "movie:7" and preview key
        // "preview:movie:7".
        val key = "$type:$categoryId"
        val previewKey = "preview:$key"
        // A preview hit may hold fewer than limit items and is returned as-is, without trying the
        // slower sources.
        previewCache[previewKey]?.let { return it.take(limit) }
        contentCache[key]?.let {
            // An empty filtered result is not cached and falls through to the next source.
            val fromContentCache = withContext(Dispatchers.Default) { it.asSequence().filter(Companion::isCatalogVisible).take(limit).toList() }
            if (fromContentCache.isNotEmpty()) { cachePreview(previewKey, fromContentCache); return fromContentCache }
        }
        val names = categoryName(type, categoryId)?.let { normalizeCategoryName(it) }?.let(::setOfNotNull).orEmpty()
        // Yerel snapshot yalnizca kucuk limitlerde kullanilir.
        localSnapshot(type, false)?.takeIf { limit <= 200 }?.let { snapshot ->
            checkedLocal(snapshot) { getCategoryPreviewFastWindow(snapshot, type, limit, categoryId, this@ContentRepository, names) }?.let { window ->
                cachePreview(previewKey, window.items)
                return window.items
            }
        }
        // The store is read under the first element of the credentials pair.
        val cacheKid = credentials().first
        // It reads at least 24 entries, so small limits still pull a batch. For example, limit 5
        // reads up to 24 and keeps the first 5 visible.
        catalogStore.readPrefix(cacheKid, key, 900_000L, maxOf(limit, 24))?.asSequence()?.filter(Companion::isCatalogVisible)?.take(limit)?.toList()?.takeIf { it.isNotEmpty() }?.let { items ->
            cachePreview(previewKey, items)
            return items
        }
        // Names are loaded here so the expected name set is not empty just because the earlier
        // lookup returned null.
        ensureCategoryNames(types = setOf(type))
        val expectedCategoryNames = setOfNotNull(categoryName(type, categoryId)?.let(::normalizeCategoryName)?.takeIf { it.isNotBlank() })
        // Only a non-empty scan is cached, so an empty category is rescanned on the next call.
        return scanTopLevelCategory(type, listOf(categoryId), expectedCategoryNames, limit, false, preferCache = true).also { items ->
            if (items.isNotEmpty()) cachePreview(previewKey, items)
        }
    }

    companion object {
        /**
         * ConcurrentHashMap lets concurrent preview calls read and write these shared caches.
         */
        private val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val previewCache = ConcurrentHashMap<String, List<Content>>()
        const val CATALOG_SUPPLEMENT_LANE_COUNT = 1
    }
    /**
     * Delegates directly to ScreenApiGateway. The limit and refresh flag pass through unchanged.
     */
    suspend fun getScreenHomeBundle(limit: Int = 10, forceRefresh: Boolean = false): ScreenHomeResponse =
        ScreenApiGateway.home(limit, forceRefresh)

    suspend fun getScreenHomeV8Bundle(forceRefresh: Boolean = false): ScreenHomeV8Response =
        ScreenApiGateway.homeV8(forceRefresh)

}
