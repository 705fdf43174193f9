/*
 * Restores a user's cached today's-games rows into the view model's in-memory list for the first
 * frame. It reads storage on the IO dispatcher, marks each row live, sanitizes the rows and keeps
 * at most 40. It publishes sections only on the home tab.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.TodayGamesPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.restoreTodayGamesFirstFrame(username: String) {
    try {
        val cached = withContext(Dispatchers.IO) {
            homeCacheStore.readTodayGames(username)
        }
        if (cached.isNotEmpty() && todayGamesCache.isEmpty()) {
            // Cached games are restored as live items before sanitizing.
            val sanitized = TodayGamesPolicy.sanitize(
                sanitizeScreenContents(cached.map { it.copy(streamKind = "live") })
            ).take(40)
            // Rechecked after the read and sanitizing, so a list filled meanwhile by another path
            // is not overwritten.
            if (sanitized.isNotEmpty() && todayGamesCache.isEmpty()) {
                todayGamesCache = sanitized
                if (selectedTab == 0 && !drawerCategoryPending) publishSectionsIfChanged()
                PerformanceTrace.event("today_games_first_frame_cache", "items=${sanitized.size}")
            }
        }
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        PerformanceTrace.error("today_games_first_frame_cache_failed", err)
    } finally {
        // Cleared on success, failure and cancellation alike.
        todayGamesRestoreJob = null
    }
}
