/*
 * Builds one page of Browse results for a type, category or keyword filter, trying in turn a
 * short-lived page cache for first pages, the remote screen API, and finally the local catalog. A
 * BrowseCursor carries per-type offsets, catalog versions, completed types and remote cursors from
 * one call to the next. If a stored version no longer matches the catalog, or a window fetch
 * reports a restart, paging starts over from an empty cursor, at most twice. Pages are cached
 * together with the navigation revision read for them.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException

/**
 * Loads one page of the Browse screen. The screen API is tried first; otherwise the page is
 * built from the local catalog, retrying when the catalog changes during the query.
 */
suspend fun ContentRepository.browsePage(
    limit: Int,
    topLevelType: String? = null,
    categoryType: String? = null,
    categoryId: Int? = null,
    categoryName: String? = null,
    keywords: List<String>? = null,
    cursor: BrowseCursor? = null,
): BrowsePage {
    // Limits outside 1..200 make require throw IllegalArgumentException before any lookup.
    require(limit in 1..200)
    val localAccount = localAccountKey()
    // The keyword list is copied with toList, so later changes to the caller's list do not alter
    // this key.
    val browseKey = ContentRepository.Companion.BrowseKey(
        localAccount = localAccount,
        topLevelType = topLevelType,
        categoryType = categoryType,
        categoryId = categoryId,
        categoryName = categoryName,
        keywords = keywords?.toList(),
        limit = limit,
    )
    // Only first pages come from the cache, because later pages depend on the cursor's state.
    if (cursor == null) {
        ContentRepository.navigationPages.get(browseKey, ContentRepository.navigationRevision(), SystemClock.elapsedRealtime())?.let { return it }
    }
    val now = PerformanceTrace.now()
    // When both are given, topLevelType wins over categoryType.
    val normalizedType = normalizeCategoryType(topLevelType ?: categoryType)
    if (normalizedType != null && keywords == null) {
        // A type the remote path already finished returns an empty page and hands back the same
        // cursor.
        if (cursor?.completed?.contains(normalizedType) == true) {
            return BrowsePage(emptyList(), cursor, hasMore = false, restarted = false)
        }
        val remoteCursor = cursor?.remoteCursors?.get(normalizedType)
        ScreenApiGateway.catalogByCursor(
            type = normalizedType,
            categoryId = categoryId,
            cursor = remoteCursor,
            limit = limit,
        )?.let { remotePage ->
            val visible = remotePage.items.filter(ContentRepository.Companion::isScreenApiVisible)
            // The offset counts raw items, including hidden ones: offset 40 plus 20 raw items, 15
            // of them visible, gives 60.
            val nextOffset = (cursor?.offsets?.get(normalizedType) ?: 0) + remotePage.items.size
            val nextCursor = remotePage.nextCursor
            // A blank or null next cursor ends paging even if the API reports more, so
            // nextCursor!! below only runs when a cursor exists.
            val hasMore = remotePage.hasMore && !nextCursor.isNullOrBlank()
            val page = BrowsePage(
                items = visible,
                cursor = BrowseCursor(
                    offsets = mapOf(normalizedType to nextOffset),
                    versions = mapOf(normalizedType to remotePage.version),
                    completed = if (hasMore) emptySet() else setOf(normalizedType),
                    remoteCursors = if (hasMore) mapOf(normalizedType to nextCursor!!) else emptyMap(),
                ),
                hasMore = hasMore,
                restarted = false,
            )
            PerformanceTrace.mark(
                "category_screen_api_ready",
                now,
                "type=$normalizedType, raw=${remotePage.items.size}, visible=${visible.size}, offset=$nextOffset, more=$hasMore",
            )
            // As with the cache read, only cursorless first pages are stored.
            return page.also { if (cursor == null) ContentRepository.navigationPages.put(browseKey, it, ContentRepository.navigationRevision(), SystemClock.elapsedRealtime()) }
        }
    }
    // With the gateway enabled and no remote page, a typed, keyword-free request ends as an empty,
    // completed page instead of falling back to the local catalog.
    if (ScreenApiGateway.enabled && normalizedType != null && keywords == null) {
        PerformanceTrace.event("browse_screen_api_no_local_build", "type=$normalizedType,id=${categoryId ?: 0}")
        return BrowsePage(
            items = emptyList(),
            cursor = cursor ?: BrowseCursor(completed = setOf(normalizedType)),
            hasMore = false,
            restarted = false,
        )
    }
    // Without a type, both "vod" and "series" are browsed, in that order.
    val types = normalizedType?.let(::listOf) ?: listOf("vod", "series")
    // Each type maps to allowed ids and normalized names; null ids means no category filter for
    // that type.
    val targets = types.associateWith { type ->
        when {
            // A category qualifies if its name contains any keyword, ignoring case; ids and names
            // from all matches are merged.
            keywords != null -> {
                val ids = HashSet<Int>()
                val names = HashSet<String>()
                getCategories(type)
                    .filter { category -> keywords.any { category.name.contains(it, ignoreCase = true) } }
                    .forEach { category ->
                        val target = resolveCategoryTarget(
                            type = type,
                            requestedId = category.id,
                            requestedName = category.name,
                            forceRefresh = false,
                        )
                        ids += target.ids
                        names += target.normalizedNames
                    }
                ids to names
            }
            categoryId != null -> {
                val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)
                target.ids.toSet() to target.normalizedNames
            }
            else -> null to emptySet<String>()
        }
    }
    var effectiveCursor = cursor
    var refreshed = false
    // At most two attempts are made; return@repeat moves on to the next one.
    repeat(2) {
        val revision = ContentRepository.navigationRevision()
        // Any stored version that differs from the catalog's updatedAt sets refreshed, which stays
        // set for the rest of the call.
        effectiveCursor?.versions.orEmpty().forEach { (type, version) ->
            val catalogAccount = requireLocalCatalog(type)
            if (ContentRepository.localCatalog.updatedAt(catalogAccount, type) != version) refreshed = true
        }
        // A refreshed catalog discards the old offsets, so paging restarts at the first item.
        var working = if (refreshed) BrowseCursor() else effectiveCursor ?: BrowseCursor()
        val offsets = working.offsets.toMutableMap()
        val versions = working.versions.toMutableMap()
        val completed = working.completed.toMutableSet()
        val items = ArrayList<Content>(limit)
        var restarted = false
        // Fill the page type by type until the limit is reached.
        for (type in types) {
            // Once the page is full, later types are skipped but stay incomplete: with limit 30
            // and vod supplying 30, series is untouched and hasMore remains true.
            if (type in completed || items.size >= limit) continue
            val (allowedIds, allowedNames) = targets.getValue(type)
            // A filter that resolved to no ids and no names can match nothing, so the type
            // completes without a query.
            if (allowedIds != null && allowedIds.isEmpty() && allowedNames.isEmpty()) {
                completed += type
                continue
            }
            val localCatalogAccount = requireLocalCatalog(type)
            val page = checkedLocal(localCatalogAccount) {
                categoryWindow(localCatalogAccount, type, offsets, versions, limit, items, allowedIds, allowedNames)
            } ?: error("Não foi possível consultar a categoria")
            // A restart drops the items collected so far in this attempt.
            if (page.restarted) {
                restarted = true
                break
            }
            items += page.items
            offsets[type] = page.nextOffset
            versions[type] = page.version
            if (!page.hasMore) completed += type
        }
        if (restarted) {
            // The catalog was rebuilt: drop the cursor and try again from the start.
            effectiveCursor = null
            refreshed = true
            return@repeat
        }
        // The page has more while any type is still not completed.
        PerformanceTrace.mark("category_page_ready", now, "items=${items.size}, more=${completed.size < types.size}")
        val page = BrowsePage(
            items = items,
            cursor = BrowseCursor(
                offsets = offsets,
                versions = versions,
                completed = completed,
            ),
            hasMore = completed.size < types.size,
            restarted = refreshed,
        )
        // If the account changed while the page was built, the result is discarded by cancelling.
        if (localAccountKey() != localAccount) throw CancellationException("Session changed")
        // The page is cached only when the revision did not move during the build, so a page built
        // over a changing catalog is never stored.
        if ((cursor == null || refreshed) && revision == ContentRepository.navigationRevision()) {
            ContentRepository.navigationPages.put(browseKey, page, revision, SystemClock.elapsedRealtime())
        }
        return page
    }
    // Reached only when both attempts were restarted.
    error("Catálogo atualizado durante a consulta. Tente novamente.")
}
