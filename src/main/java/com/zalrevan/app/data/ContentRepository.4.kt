/*
 * Answers catalog searches and category browsing for content. Search uses ScreenApiGateway first
 * and falls back to the local catalog gateway only when the remote gateway is disabled. Browse
 * calls first check the companion navigationPages cache. Its key is built from the local account,
 * the type, the category fields and the limit, and a hit is valid only for the current navigation
 * revision. On a miss, the local catalog is read on Dispatchers.Default. Category catalogs filter
 * local rows, or else the canonical catalog, against a resolved category target and sort the
 * matches by number.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogTextIndex
import com.zalrevan.app.util.PerformanceTrace
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ContentRepository(
    private val localCatalog: LocalCatalogGateway?
) {
    suspend fun searchCatalogPage(
        type: String,
        query: String,
        offset: Int,
        version: Long?,
        limit: Int
    ): CatalogWindow<CatalogTextIndex.Hit<Content>> {
        // The normalized query must have at least two characters; a shorter one makes require
        // throw IllegalArgumentException before any remote or local call.
        require(CatalogTextIndex.normalize(query).length >= 2)
        ScreenApiGateway.search(type, query, offset, limit)?.let { page ->
            val items = page.items.filter(Companion::isScreenApiVisible)
            val index = buildTextIndex(items)
            // The caller's context is captured outside the lambda so the index callback can call
            // ensureActive and abort a long search with CancellationException once the caller is
            // cancelled.
            val searchContext = coroutineContext
            val hits = index.search(query) { searchContext.ensureActive() }
            PerformanceTrace.event("search_screen_api", "type=$type, items=${hits.size}, more=${page.hasMore}")
            return CatalogWindow(
                items = hits,
                nextOffset = page.nextOffset,
                hasMore = page.hasMore,
                version = page.version,
                false
            )
        }
        // A null remote page with the remote gateway enabled ends in an IllegalStateException
        // rather than a local search.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("search_screen_api_no_local_build", "type=$type")
            error("Não foi possível consultar a busca no servidor")
        }
        val searchTrace = PerformanceTrace.now()
        val account = requireLocalCatalog(type)
        PerformanceTrace.mark("search_catalog_available", searchTrace, "type=$type")
        val hasFuzzyIndex = checkedLocal(account) { hasFuzzyIndex(account, type) }
        // Only an explicit false schedules an index build, and null skips it; the page query below
        // runs at once without waiting for that build.
        if (hasFuzzyIndex == false) {
            checkedLocal(account) { localSearchIndexStamp(account, type) }?.let { expectedVersion ->
                scheduleLocalSearchIndex(account, type, expectedVersion)
            }
        }
        val pageTrace = PerformanceTrace.now()
        val result = checkedLocal(account) {
            localSearchPage(account, type, query, offset, version, limit)
        } ?: error("Não foi possível consultar a busca local")
        PerformanceTrace.mark("search_page_ready", pageTrace, "type=$type, items=${result.items.size}, more=${result.hasMore}")
        return result
    }

    /**
     * Reads the cache only and never loads anything; a miss or a stale revision returns null.
     */
    fun peekBrowsePage(
        topLevelType: String,
        categoryType: String,
        categoryId: Int?,
        categoryName: String,
        keywords: List<String>,
        limit: Int = 60
    ): BrowsePage? {
        // The key fields must match those built in browsePage, or peeks would never find the pages
        // stored there.
        val key = BrowseKey(localAccountKey(), topLevelType, categoryType, categoryId, categoryName, keywords, limit)
        return navigationPages.get(key, navigationRevision(), SystemClock.elapsedRealtime())
    }

    suspend fun browsePage(
        topLevelType: String,
        categoryType: String,
        categoryId: Int?,
        categoryName: String,
        keywords: List<String>,
        cursor: BrowseCursor? = null,
        limit: Int = 60
    ): BrowsePage = withContext(Dispatchers.Default) {
        val localAccount = localAccountKey()
        val key = BrowseKey(
            localAccount = localAccount,
            topLevelType = topLevelType,
            categoryType = categoryType,
            categoryId = categoryId,
            categoryName = categoryName,
            keywords = keywords,
            limit = limit
        )
        val revision = navigationRevision()
        val now = SystemClock.elapsedRealtime()
        navigationPages.get(key, revision, now)?.let { cached ->
            val page = if (cursor == null) cached else BrowsePage(emptyList(), false)
            PerformanceTrace.event("browse_page_cache_hit", "type=$topLevelType, categoryType=$categoryType, items=${page.items.size}")
            return@withContext page
        }
        if (localCatalog != null) {
            return@withContext checkedLocalIo(localAccount) {
                localCatalog.browsePage(
                    type = topLevelType,
                    categoryType = categoryType,
                    categoryId = categoryId,
                    categoryName = categoryName,
                    keywords = keywords,
                    cursor = cursor,
                    limit = limit
                )
            }?.also { page ->
                PerformanceTrace.event("browse_page_local", "type=$topLevelType, categoryType=$categoryType, items=${page.items.size}")
            } ?: BrowsePage(emptyList(), false)
        }
        PerformanceTrace.event("browse_page_no_local", "type=$topLevelType")
        BrowsePage(emptyList(), false)
    }

    suspend fun browseVirtualPage(
        targets: List<VirtualCategoryTarget>,
        cursor: BrowseCursor? = null,
        limit: Int = 60
    ): BrowsePage = withContext(Dispatchers.Default) {
        val localAccount = localAccountKey()
        // Virtual categories reuse BrowseKey by folding the targets into text fields. For example,
        // targets (live, 3, News) and (vod, 7, Films) give categoryName "live:3,vod:7" and
        // keywords ["News|Films"], so target order changes the key.
        val key = BrowseKey(
            localAccount = localAccount,
            topLevelType = "virtual",
            categoryType = "",
            categoryId = null,
            categoryName = targets.joinToString(",") { it.categoryType + ":" + it.categoryId },
            keywords = listOf(targets.joinToString("|") { it.title }),
            limit = limit
        )
        val revision = navigationRevision()
        val now = SystemClock.elapsedRealtime()
        navigationPages.get(key, revision, now)?.let { cached ->
            val page = if (cursor == null) cached else BrowsePage(emptyList(), false)
            PerformanceTrace.event("virtual_page_cache_hit", "targets=${targets.size}, items=${page.items.size}")
            return@withContext page
        }
        val trace = PerformanceTrace.now()
        checkedLocalIo(localAccount) { browseVirtualPageFromLocal(targets, cursor, limit, localAccount) }?.let { page ->
            PerformanceTrace.mark("virtual_page_local", trace, "targets=${targets.size}, items=${page.items.size}")
            return@withContext page
        }
        // When the local lookup yields null, the result is an empty page with no continuation.
        BrowsePage(emptyList(), false)
    }

    suspend fun getCategoryCatalog(categoryType: String, categoryId: Int, categoryName: String): List<Content> {
        // An unrecognized category type returns an empty list without resolving a target.
        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)
        val ids = target.ids.toSet()
        val names = target.normalizedNames
        val localRows = localCategoryRows(type, ids, names)
        // Null local rows fall back to the full canonical catalog for the type.
        val source = localRows ?: getCanonicalCatalog(type)
        return withContext(Dispatchers.Default) {
            val versionId = target.versionId.toInt()
            // An item matches when its categoryId is among the target ids or equals the integer
            // form of versionId, or when its categoryUUID is among the normalized names.
            source.filter { content ->
                content.categoryId in target.ids ||
                    content.categoryId == versionId ||
                    content.categoryUUID in target.normalizedNames
            }.sortedBy { it.number }
        }
    }

    companion object {
        /**
         * The cache lives in the companion, so every repository instance shares it; it holds at
         * most 16 pages, each for up to 5 minutes (300000 ms).
         */
        internal val navigationPages = NavigationPageCache<BrowseKey, BrowsePage>(
            maximumEntries = 16,
            maximumAgeMs = 5 * 60_000L
        )
    }
}
