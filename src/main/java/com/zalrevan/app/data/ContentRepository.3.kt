/*
 * Serves paged series and live-stream lists and small per-category previews, using in-memory
 * caches in the companion object that every instance shares. A preview request tries the caches
 * first, then the screen API gateway, then a stored category preview. Only when the gateway is
 * disabled does it fall back to scanning the category, retrying once with a refreshed category
 * target. Cache, mutex and pending-write keys have the form "type:id", and preview entries add a
 * "preview:" prefix.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

class ContentRepository {

    suspend fun getSeries(
        page: Int = 1,
        limit: Int = 20,
        categoryId: Int? = null,
    ): List<Content> {
        val contents = getAllSeries(categoryId = categoryId)
        // The whole list for the category is loaded first and only then cut to the requested page,
        // so every page request pays for the full list.
        return this.page(contents, page, limit)
    }

    suspend fun getLiveStreams(
        page: Int = 1,
        limit: Int = 20,
        categoryId: Int? = null,
    ): List<Content> {
        val contents = getAllLiveStreams(categoryId = categoryId)
        return this.page(contents, page, limit)
    }

    /**
     * Reads the caches only and never suspends. An entry under the preview key wins over the full
     * content entry, and placeholders are dropped before the limit is applied, so a cached list of
     * three placeholders with limit 2 yields an empty list.
     */
    fun peekCategoryPreview(categoryType: String, categoryId: Int, limit: Int): List<Content> {
        if (limit <= 0 || categoryId <= 0) return emptyList()
        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        val cacheKey = "$type:$categoryId"
        val cached = previewCache["preview:$cacheKey"] ?: contentCache[cacheKey] ?: return emptyList()
        return cached.asSequence()
            .filter { !it.isPlaceholder }
            .take(limit)
            .toList()
    }

    suspend fun getCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String,
        limit: Int,
    ): List<Content> {
        if (limit <= 0) return emptyList()

        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        // A non-empty cached preview ends the call here, so a cache hit does no network work.
        peekCategoryPreview(type, categoryId, limit).takeIf { it.isNotEmpty() }?.let { return it }

        val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)

        ScreenApiGateway.catalog(type, categoryId, 0, limit)?.let { page ->
            val filtered = page.items.asSequence()
                .filter { content ->
                    content.name.isNotBlank() &&
                        (content.streamUrl.isNotBlank() || content.id.isNotBlank())
                }
                .take(limit)
                .toList()
            // A gateway page is accepted when it has usable items or reports no more pages. An
            // empty page with hasMore set falls through to the stored preview and scan paths.
            if (filtered.isNotEmpty() || !page.hasMore) {
                if (filtered.isNotEmpty()) cachePreview("preview:$type:$categoryId", filtered)
                PerformanceTrace.event(
                    "category_screen_api",
                    "type=$type, id=$categoryId, items=${filtered.size}",
                )
                return filtered
            }
        }

        loadCachedCategoryPreview(type, target.ids, limit)?.let { return it }

        // With the gateway enabled, the legacy scan is never reached, even when the gateway gave
        // no usable result.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("category_screen_api_no_legacy_scan", "type=$type,id=$categoryId")
            return emptyList()
        }

        scanTopLevelCategory(
            type = type,
            categoryIds = target.ids,
            normalizedCategoryNames = target.normalizedNames,
            limit = limit,
            full = false,
            previewOnly = true,
        ).takeIf { it.isNotEmpty() }?.let { return it }

        val refreshedTarget = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = true)
        // The second attempt runs only if the forced refresh changed the ids or the resolved id;
        // otherwise it would repeat the scan that just came back empty.
        if (refreshedTarget.ids == target.ids && refreshedTarget.resolvedId == target.resolvedId) {
            return emptyList()
        }

        loadCachedCategoryPreview(type, refreshedTarget.ids, limit)?.let { return it }

        return scanTopLevelCategory(
            type = type,
            categoryIds = refreshedTarget.ids,
            normalizedCategoryNames = refreshedTarget.normalizedNames,
            limit = limit,
            full = false,
            forceNetwork = true,
            previewOnly = true,
        )
    }

    // Drops every cached copy of the category's content before probing it for a single item.
    suspend fun categoryHasAnyContent(category: Category): Boolean {
        val type = normalizeCategoryType(category.type) ?: return false
        val target = resolveCategoryTarget(type, category.id, category.name, forceRefresh = false)
        val prefs = credentials().first
        target.ids.forEach { id ->
            val cacheKey = "$type:$id"
            contentCache.remove(cacheKey)
            previewCache.remove("preview:$cacheKey")
            contentMutexes.remove(cacheKey)
            contentMutexes.remove("preview:$cacheKey")
            pendingCatalogWrites.remove("$prefs:$cacheKey")?.cancel()
            catalogStore.delete(prefs, cacheKey)
        }
        // Passing a limit of 1 lets the preview path stop at the first usable item.
        return getCategoryPreview(type, category.id, category.name, 1).isNotEmpty()
    }

    /**
     * Prepares the canonical catalog only when no local snapshot exists, and throws if a snapshot
     * still cannot be read after that.
     */
    private suspend fun requireLocalCatalog(type: String): String =
        localSnapshot(type) ?: run {
            awaitCanonicalCatalog(type)
            localSnapshot(type)
                ?: error("Não foi possível preparar o catálogo local")
        }

    companion object {
        /**
         * These maps live in the companion object, so the cached content and the per-key mutexes
         * are shared by every repository instance.
         */
        private val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val previewCache = ConcurrentHashMap<String, List<Content>>()
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
        private val pendingCatalogWrites = ConcurrentHashMap<String, Job>()
    }
}
