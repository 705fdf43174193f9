/*
 * Refreshes the home screen's today-games list. Fetched items are tagged as live, sanitized and
 * capped at 40, then compared with the cache. Only a changed list replaces the cache, updates the
 * matching server-driven section and is republished. Afterwards the list is written to per-user
 * cache entries on the IO dispatcher and a trace event is logged. Cancellation is rethrown and
 * other exceptions are only logged.
 */
package com.zalrevan.app.ui.home

import android.os.SystemClock
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.TodayGamesPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun HomeViewModel.runTodayGamesRefresh() {
    try {
        // A timeout yields null and returns early, leaving the cache and refresh timestamp
        // untouched.
        val raw = withTimeoutOrNull(6000) {
            fetchTodayGames()
        } ?: return
        val todayGames = TodayGamesPolicy.sanitize(
            sanitizeScreenContents(raw.map {
                it.copy(
                    streamKind = "live",
                )
            })
        ).take(40)
        // Recorded even when the list is unchanged, so an identical result still counts as a fresh
        // refresh.
        lastTodayGamesRefreshAtMs = SystemClock.elapsedRealtime()
        if (todayGames != todayGamesCache) {
            todayGamesCache = todayGames
            if (serverDrivenMode) {
                val meta = serverHomeSectionMeta["today_games"]
                val title = meta?.title ?: "Jogos de Hoje"
                serverHomeSections = serverHomeSections.map { section ->
                    if (section.name != title || section.streamingHubs.isNotEmpty()) return@map section
                    section.copy(contents = todayGames, isLoading = false, loadFailed = todayGames.isEmpty())
                }
            }
            // Publishing happens only on tab 0 with no drawer category pending, though the cache
            // is updated either way.
            if (selectedTab == 0 && !drawerCategoryPending) {
                if (serverDrivenMode) {
                    publishServerDrivenSections()
                } else {
                    publishSectionsIfChanged()
                }
            }
        }
        val me = ApiClient.username?.takeIf { it.isNotBlank() }
        if (me != null) {
            withContext(Dispatchers.IO) {
                runCatching {
                    val profile = ApiClient.swrProfile(me).data
                    // The list is stored under the plain username key and again under one suffixed
                    // with the profile's tab key or the default. runCatching swallows any failure
                    // here.
                    ApiClient.swrPut<List<Content>>("today_games_$me", { _ -> todayGames }, PlaybackCachePolicy.HOME_MS)
                    val tabKey = (profile?.first ?: HomeLayoutPrefs.DEFAULT_QUICK_ACCESS_TAB_KEY).trim()
                    ApiClient.swrPut<List<Content>>("today_games_${me}_$tabKey", { _ -> todayGames }, PlaybackCachePolicy.HOME_MS)
                }
            }
        }
        PerformanceTrace.event("today_games_ready", "items=${todayGames.size}, raw=${raw.size}")
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not logged as a failure by the generic handler.
        throw e
    } catch (error: Exception) {
        PerformanceTrace.error("today_games_failed", error)
    }
}
