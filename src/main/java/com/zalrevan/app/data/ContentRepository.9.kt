/*
 * Fetches today's games through ScreenApiGateway and packages them as one browse page that has
 * nothing further to load.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

// This file is one part of a larger ContentRepository class. It holds the
// today's-games lookups and the browse page built on top of them.
class ContentRepository(
) {
    suspend fun getTodayGames(limit: Int): List<Content> {
        // A null response or null items both become an empty list, so callers always get a
        // non-null list.
        return ScreenApiGateway.todayGames(limit = limit)?.items.orEmpty()
    }

    suspend fun browseTodayGamesPage(limit: Int = 40): BrowsePage {
        val items = getTodayGames(limit = limit)
        return BrowsePage(
            items = items,
            // Single unpaged feed: only the seen namespace is set, the rest keep their defaults.
            cursor = BrowseCursor(
                seenNamespace = setOf("today_games"),
            ),
            hasMore = false,
            usedTextFallback = false,
        )
    }
}
