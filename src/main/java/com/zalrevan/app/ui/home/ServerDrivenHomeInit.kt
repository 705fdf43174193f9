/*
 * Loads the server-driven home and then schedules periodic sync. A per-user cached response is
 * painted first if one exists; otherwise loading is shown. A fresh bundle is then requested within
 * 3.2 seconds. A non-empty fresh response replaces the screen, is written to that user's cache and
 * resets the recovery attempts. With no cache and no usable fresh data, loading ends and recovery
 * is scheduled.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.ScreenHomeV8Response
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun HomeViewModel.runServerDrivenHomeInit() {
    val total = PerformanceTrace.now()
    try {
        // A null or blank username gives a null key, which skips both the cache read and the cache
        // write.
        val usernameKey = ApiClient.username?.takeIf { it.isNotBlank() }
        var oldVersion: ScreenHomeV8Response? = null
        val cachedHome = usernameKey?.let { key -> withContext(Dispatchers.IO) { serverHomeCacheStore.read(key) } }
        if (cachedHome != null) {
            oldVersion = cachedHome
            applyServerDrivenHome(cachedHome, source = "cache", startedAt = total)
            PerformanceTrace.mark("home_v8_cache_painted", total, "sections=${cachedHome.sections.size}")
            delay(500L)
        } else {
            _isLoading.value = true
        }
        val fresh =
            withTimeoutOrNull(3200L) {
                // A timeout yields null, and the warm-cache preference is requested only when a
                // cached version was already painted.
                repository.getScreenHomeV8Bundle(forceRefresh = oldVersion == null)
            }
        when {
            fresh != null && fresh.sections.isNotEmpty() -> {
                applyServerDrivenHome(fresh, source = "network", startedAt = total)
                usernameKey?.let { key ->
                    withContext(Dispatchers.IO) { serverHomeCacheStore.write(key, fresh) }
                }
                homeRecoveryAttempts = 0
            }
            // Fresh data that is null or has no sections, after a cache paint, matches neither
            // branch, so the cached screen stays as it is.
            oldVersion == null -> {
                _isLoading.value = false
                scheduleHomeRecovery()
            }
        }
        schedulePeriodicSync()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        PerformanceTrace.error("home_v8_init_failed", error)
        _isLoading.value = false
        scheduleHomeRecovery()
    }
}
