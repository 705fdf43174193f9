/*
 * Runs the subcategory load loop over the request channel inside a supervisor scope. If the loop
 * itself fails, the error is logged and loadingSubcategoryKeys is cleared so no key stays marked
 * after the worker stops.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.supervisorScope

internal suspend fun HomeViewModel.subcategoryWorker(
    channel: Channel<HomeViewModel.SubcategoryLoadRequest>,
) {
    try {
        supervisorScope {
            runSubcategoryLoads(channel)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation keeps propagating.
        throw error
    } catch (error: Exception) {
        PerformanceTrace.error("home_subcategory_worker_failed", error)
        loadingSubcategoryKeys.clear()
    }
}
