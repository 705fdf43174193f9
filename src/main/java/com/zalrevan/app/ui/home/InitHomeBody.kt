/*
 * Starts the home screen and then schedules periodic sync. When a prepared snapshot is passed or a
 * cached home restores, it marks the cache as painted, waits half a second and always forces a
 * refresh. Otherwise revalidation timing and the username decide whether to force one. Any failure
 * other than cancellation falls back to the fixed tabs, clears loading and schedules recovery.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.HomeStartupSnapshot
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.runInitHome(prepared: HomeStartupSnapshot.Core?) {
    val t0 = PerformanceTrace.now()
    try {
        val hadPrepared = prepared != null
        // A prepared snapshot counts as usable cache without touching storage, so
        // restoreCachedHome runs only when none was passed.
        val hadUsableCache = if (hadPrepared) {
            true
        } else {
            restoreCachedHome()
        }
        if (hadUsableCache) PerformanceTrace.mark("home_cache_painted", t0)
        val username = ApiClient.username
        if (hadUsableCache) {
            delay(500L)
            loadData(t0, forceNetwork = true)
        } else {
            val forceRefresh = when {
                // When revalidation is not due the load never forces a refresh; a due revalidation
                // with no username always forces one.
                !serverRevalidationDue() -> false
                username == null -> true
                else -> withContext(Dispatchers.IO) { isForceNetworkDue(username) }
            }
            loadData(t0, forceNetwork = forceRefresh)
        }
        schedulePeriodicSync()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        PerformanceTrace.error("home_init_failed", error)
        _tabs.value = fixedTabs
        publishHomeNow(false)
        _isLoading.value = false
        scheduleHomeRecovery()
    }
}
