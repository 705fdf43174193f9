/*
 * Waits the given delay, then refreshes today's games, logging any failure other than
 * cancellation.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun HomeViewModel.scheduleTodayGamesRefresh(delayMs: Long, force: Boolean) {
    try {
        delay(delayMs)
        refreshTodayGames(force)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PerformanceTrace.error("today_games_schedule_failed", e)
    } finally {
        // Cleared in every outcome, including cancellation, so the job reference never outlives
        // this run.
        todayGamesDelayJob = null
    }
}
