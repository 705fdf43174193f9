/*
 * Reads one page of a section from ScreenApiGateway and folds the reply into an immutable
 * BrowseCursor under a "section:<key>" scope, so one cursor can carry state for several sections
 * at once. Callers pass back the cursor from the previous BrowsePage. Keys starting with "menu:"
 * are passed to the hub path, which resolves a route through HubSectionRoutes and may read several
 * pages in a row. Both paths advance the cursor the same way: the offset grows by the raw item
 * count, the version is recorded, and the remote cursor is kept only while more remains.
 */
package com.zalrevan.app.data

import com.zalrevan.app.data.HubSectionRoutes.Destination
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace

// Paged readers for server sections and hub sections, which merge cursors, offsets and
// versions for each page.
class ContentRepository {

    suspend fun browseServerSectionPage(sectionKey: String, cursor: BrowseCursor?, limit: Int): BrowsePage {
        val key = sectionKey.trim()
        require(key.isNotBlank())
        // The prefix is tested after trimming, so " menu:x" also takes the hub path.
        if (key.startsWith("menu:")) return browseHubSectionPage(key, cursor, limit)
        val scope = "section:$key"
        // A completed scope returns the caller's cursor unchanged and sends no request, so calls
        // past the end do nothing.
        if (cursor?.completed?.contains(scope) == true) return BrowsePage(emptyList(), cursor, false, generation = false)
        val remote = cursor?.remoteCursors?.get(scope)
        // The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100. A null reply returns
        // an empty page. With no prior cursor the scope is marked completed; otherwise the old
        // cursor is returned, and the next call asks again.
        val response = ScreenApiGateway.section(key, remote, limit.coerceIn(1, 100))
            ?: return BrowsePage(emptyList(), cursor ?: BrowseCursor(completed = setOf(scope)), false, generation = false)
        val returnedKey = response.sectionKey?.trim()?.lowercase()
        // Keys are compared case-insensitively. A mismatch is logged and handled like a failed
        // reply instead of being thrown.
        if (returnedKey != null && returnedKey != key.lowercase()) {
            PerformanceTrace.error(
                "screen_section_identity_mismatch",
                IllegalStateException("requested=$key returned=$returnedKey"),
            )
            return BrowsePage(emptyList(), cursor ?: BrowseCursor(completed = setOf(scope)), false, generation = false)
        }
        // Duplicates are removed only within this page, not across pages.
        val items = response.items.asSequence().filter(::serverVisible).distinctBy(::serverItemKey).toList()
        // Counts raw items before filtering: 40 earlier plus 25 returned gives 65, even if only 20
        // stay visible.
        val offset = (cursor?.offsets?.get(scope) ?: 0) + response.items.size
        // A blank next cursor ends the section even when the server reports more, which keeps the
        // !! below from failing.
        val hasMore = response.hasMore && !response.nextCursor.isNullOrBlank()
        return BrowsePage(items, BrowseCursor(
            offsets = (cursor?.offsets ?: emptyMap()) + (scope to offset),
            versions = (cursor?.versions ?: emptyMap()) + (scope to response.version),
            completed = if (hasMore) (cursor?.completed ?: emptySet()) - scope else (cursor?.completed ?: emptySet()) + scope,
            remoteCursors = if (hasMore) (cursor?.remoteCursors ?: emptyMap()) + (scope to response.nextCursor!!)
                else cursor?.remoteCursors.orEmpty() - scope,
        ), hasMore, false)
    }

    suspend fun browseHubSectionPage(
        navigationKey: String,
        cursor: BrowseCursor? = null,
        limit: Int = 60,
    ): BrowsePage {
        var result = readHubSectionPage(navigationKey, cursor, limit)
        var filteredPages = 0
        while (HubSectionRoutes.shouldContinueFiltering(
            items = result.items.size,
            hasMore = result.hasMore,
            filteredPages = filteredPages + 1,
        )) {
            // Each pass counts one extra read. When seven extra reads still leave more filtering
            // to do, it throws instead of returning, so at most eight reads happen.
            if (filteredPages + 1 >= 8) throw HubSectionUnavailableException()
            result = readHubSectionPage(navigationKey, result.cursor, limit)
            filteredPages += 1
        }
        return result
    }

    private suspend fun readHubSectionPage(
        navigationKey: String,
        cursor: BrowseCursor?,
        limit: Int,
    ): BrowsePage {
        // A key with no route throws.
        val route = HubSectionRoutes.resolve(navigationKey)
            ?: throw HubSectionUnavailableException()
        val scope = "section:$navigationKey"
        if (cursor?.completed?.contains(scope) == true) return BrowsePage(emptyList(), cursor, false, false)

        val remote = cursor?.remoteCursors?.get(scope)
        // The offsets are copied into a mutable map because the provider branch also stores its
        // category id there.
        val offsets = cursor?.offsets.orEmpty().toMutableMap()
        val boundedLimit = limit.coerceIn(1, 100)
        // Unlike the server path, a null reply from any branch throws.
        val response = when (val destination = route.destination) {
            is Destination.Section -> (
                if (!route.filterOnServer) {
                    ScreenApiGateway.section(destination.key, remote, boundedLimit)
                } else {
                    // The series catalog is filtered by section on the server before paging.
                    ScreenApiGateway.filteredCatalog(
                        mediaType = "series",
                        categoryId = null,
                        sectionKey = destination.key,
                        query = null,
                        sort = "added",
                        scope = "all",
                        cursor = remote,
                        limit = boundedLimit,
                    )
                }
            )?.also { response ->
                HubSectionRoutes.validateSectionIdentity(destination.key, response.sectionKey)
            }
            is Destination.ProviderSeries -> {
                val categoryScope = "$scope:series-category"
                // The provider's category id is fetched once and kept in the offsets under a
                // sub-scope, so later pages skip the provider call. A missing or non-positive id
                // throws.
                val categoryId = offsets[categoryScope]
                    ?: ScreenApiGateway.provider(destination.providerKey, limit = 1)
                        ?.also { provider ->
                            HubSectionRoutes.validateSectionIdentity(destination.providerKey, provider.providerKey)
                        }
                        ?.seriesCategoryId
                        ?.takeIf { it > 0 }
                        ?: throw HubSectionUnavailableException()
                offsets[categoryScope] = categoryId
                ScreenApiGateway.catalogByCursor("series", categoryId, remote, boundedLimit)
            }
            // Ignores the remote cursor and uses version 1 when none is given.
            Destination.TodayGames -> ScreenApiGateway.todayGames(boundedLimit)
                ?.let { game ->
                    ScreenPageResponse(
                        items = game.items,
                        version = game.version?.toLong() ?: 1L,
                    )
                }
        } ?: throw HubSectionUnavailableException()
        // A null result means the section is finished.
        val nextCursor = HubSectionRoutes.nextCursor(response.hasMore, response.nextCursor, remote)
        // Items must pass both the general visibility filter and the route's own filter.
        val items = response.items.asSequence()
            .filter(::hubVisible)
            .filter(hubRouteVisible(route))
            .distinctBy(::hubItemKey)
            .toList()
        offsets[scope] = (offsets[scope] ?: 0) + response.items.size
        // The completed set and the remote cursors change together: with no next cursor the scope
        // is marked completed and its remote cursor is dropped.
        return BrowsePage(items, BrowseCursor(
            offsets = offsets,
            versions = (cursor?.versions ?: emptyMap()) + (scope to response.version),
            completed = if (nextCursor == null) (cursor?.completed ?: emptySet()) + scope else (cursor?.completed ?: emptySet()) - scope,
            remoteCursors = if (nextCursor == null) cursor?.remoteCursors.orEmpty() - scope else (cursor?.remoteCursors ?: emptyMap()) + (scope to nextCursor),
        ), nextCursor != null, false)
    }
}
