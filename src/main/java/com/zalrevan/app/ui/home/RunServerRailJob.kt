/*
 * Fills one server-driven rail when its job runs. The fetch holds a shared semaphore permit, is
 * capped at 2.4 seconds, and its result is sanitized down to ten items. A retry time 30 seconds
 * ahead is recorded when the result is empty or the fetch fails. The job always unregisters itself
 * and republishes when home is visible.
 */
package com.zalrevan.app.ui.home

import android.os.SystemClock
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun HomeViewModel.runServerRailJob(key: String, job: Job) {
    try {
        val items = virtualRailSemaphore.withPermit {
            // A timeout gives null, which becomes an empty list and schedules a retry.
            withTimeoutOrNull(2_400) { fetchServerRailItems(key) }
        }
        val sanitized = items
            ?.let { sanitizeScreenContents(it).take(10) }
            .orEmpty()
        // Once the user leaves home, results and retry bookkeeping are dropped.
        if (selectedTab == 0 && !drawerCategoryPending) {
            serverHomeSections = serverHomeSections.map { meta ->
                if (meta.serverSectionKey != key || meta.contents.isNotEmpty()) return@map meta
                meta.copy(
                    contents = sanitized,
                    isLoading = false,
                    loadFailed = sanitized.isEmpty(),
                )
            }
            if (sanitized.isEmpty()) {
                serverRailRetryAtMs[key] =
                    SystemClock.elapsedRealtime() + 30_000L
            } else {
                serverRailRetryAtMs.remove(key)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        serverRailRetryAtMs[key] =
            SystemClock.elapsedRealtime() + 30_000L
        serverHomeSections = serverHomeSections.map { meta ->
            if (meta.serverSectionKey != key || meta.contents.isNotEmpty()) meta else meta.copy(isLoading = false, loadFailed = true)
        }
        PerformanceTrace.error("home_server_rail_failed", e)
    } finally {
        // The identity check keeps a newer job registered under the same key.
        if (serverRailJobs[key] === job) serverRailJobs.remove(key)
        // This runs in finally, so loading state is published after success and after failure.
        if (selectedTab == 0 && !drawerCategoryPending) publishServerDrivenSections()
    }
}
