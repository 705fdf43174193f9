/*
 * Reloads home data after a 500 ms delay, under a new performance trace.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace

internal suspend fun HomeViewModel.revalidateHomeAfterDelay() {
    try {
        kotlinx.coroutines.delay(500)
        val trace = PerformanceTrace.now()
        loadData(trace, false)
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrown so that cancellation still stops the coroutine; other errors are only logged.
        throw e
    } catch (e: Exception) {
        PerformanceTrace.error("home_server_revalidate_failed", e)
    }
}
