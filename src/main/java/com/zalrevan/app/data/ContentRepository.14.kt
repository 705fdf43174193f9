/*
 * Builds preview rows of movies, series and live content for the home screen. It tries the screen
 * API gateway first and falls back to a category scan or to per-category server refreshes. Each
 * public entry point returns an empty list when the limit is not positive or the category type
 * does not normalize. Non-empty screen API results are cached under "preview:type:id" keys, so a
 * later non-forced read can be served from the cache.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlin.math.max

class ContentRepository {

    suspend fun refreshHomeMovies(limit: Int = 40, categoryId: Int? = null): List<Content> {
        return refreshPreviewFromServer("vod", limit, categoryId)
    }

    suspend fun refreshHomeSeries(limit: Int = 40, categoryId: Int? = null): List<Content> {
        return refreshPreviewFromServer("series", limit, categoryId)
    }

    suspend fun refreshHomeLive(limit: Int = 80, categoryId: Int? = null): List<Content> {
        return refreshPreviewFromServer("live", limit, categoryId)
    }

    suspend fun getFastVirtualHomePreview(target: VirtualCategoryTarget, limit: Int): List<Content> {
        if (limit <= 0 || !ScreenApiGateway.enabled) return emptyList()
        val type = normalizeCategoryType(target.type) ?: return emptyList()
        // The page size is clamped to 1..20, so a limit of 40 still requests and returns at most
        // 20 items; the null cursor asks for the first page.
        val response = ScreenApiGateway.catalogByCursor(type, target.categoryId, null, limit.coerceIn(1, 20))
            ?: return emptyList()
        val items = response.items
            .asSequence()
            .filter { isScreenApiVisible(it) }
            .distinctBy { it.type to it.id }
            .take(limit)
            .toList()
        if (items.isNotEmpty()) {
            // Only non-empty results are cached, so an empty response never replaces an earlier
            // cached preview.
            cachePreview("preview:$type:${target.categoryId}", items)
        }
        return items
    }

    suspend fun getHomeCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String?,
        limit: Int
    ): List<Content> = loadBoundedHomeCategoryPreview(categoryType, categoryId, categoryName, limit, forceRefresh = false)

    suspend fun refreshHomeCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String?,
        limit: Int
    ): List<Content> = loadBoundedHomeCategoryPreview(categoryType, categoryId, categoryName, limit, forceRefresh = true)

    private suspend fun loadBoundedHomeCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String?,
        limit: Int,
        forceRefresh: Boolean
    ): List<Content> {
        if (limit <= 0) return emptyList()
        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        // Target resolution always passes forceRefresh = false; the caller's flag only controls
        // the cache skip and forceNetwork below.
        val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)
        // At most two distinct positive ids are kept; with none, the positive resolvedId is used,
        // otherwise the caller's categoryId.
        val ids = target.ids.asSequence().filter { it > 0 }.distinct().take(2).toList()
            .ifEmpty { listOf(target.resolvedId.takeIf { it > 0 } ?: categoryId) }
        if (!forceRefresh) {
            loadCachedCategoryPreview(type, ids, limit)?.let { return it }
        }
        // The screen API is queried with the caller's categoryId at offset 0, not with the
        // resolved ids.
        ScreenApiGateway.catalog(type, categoryId, 0, limit)?.let { response ->
            val items = response.items
                .filter { isScreenApiVisible(it) }
                .distinctBy { it.type to it.id }
                .take(limit)
            // An empty page with hasMore set counts as unusable and falls through to the scan,
            // while an empty final page is returned as a real empty category.
            if (items.isNotEmpty() || !response.hasMore) {
                if (items.isNotEmpty()) cachePreview("preview:$type:$categoryId", items)
                PerformanceTrace.event("home_category_screen_api", "type=$type, id=$categoryId, items=${items.size}")
                return items
            }
        }
        // The screen API gave nothing usable, so scan the category instead.
        return scanTopLevelCategory(type, ids, target.normalizedNames, limit, full = false, forceNetwork = forceRefresh, previewOnly = true)
    }

    suspend fun refreshCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String?,
        limit: Int
    ): List<Content> {
        if (limit <= 0) return emptyList()
        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)
        val ids = target.ids.distinct().ifEmpty { listOf(target.resolvedId) }
        // ids always holds at least one entry, so deep always equals limit; for example, a limit
        // of 30 with 3 ids gives max(30, 10) = 30.
        val deep = max(limit, (limit + ids.size - 1) / ids.size)
        return supervisorScope {
            // Ids are fetched concurrently, and a failed fetch becomes an empty list, so the other
            // ids still contribute, concatenated in id order.
            ids.map { id -> async { refreshPreviewFromServer(type, deep, id) } }
                .flatMap { runCatching { it.await() }.getOrDefault(emptyList()) }
                .distinctBy { it.type to it.id }
                .take(limit)
        }
    }

}
