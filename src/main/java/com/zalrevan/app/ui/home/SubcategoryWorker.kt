/*
 * Runs a coroutine that takes subcategory load requests from the channel one at a time and loads
 * each in order.
 *
 * Runs the subcategory load loop over the request channel inside a coroutine scope. If the loop
 * itself fails, the error is logged and loadingSubcategoryKeys is cleared so no key stays marked
 * after the worker stops.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.launchSubcategoryWorker(
    channel: Channel<HomeViewModel.SubcategoryLoadRequest>,
    model: HomeViewModel
) {
    launch {
        for (request in channel) {
            val category = request.category
            // Off tab 0, or while a drawer category is pending, the request is dropped and its key
            // is removed so it can be requested again.
            if (model.selectedTab != 0 || model.drawerCategoryPending) {
                val contentType = model.normalizeHomeCategoryType(category.type)
                if (contentType != null) {
                    model.loadingSubcategoryKeys.remove(model.subcategoryKey(contentType, category.id))
                }
                continue
            }
            model.loadSubcategory(request)
        }
    }
}

internal suspend fun HomeViewModel.subcategoryWorker(
    channel: Channel<HomeViewModel.SubcategoryLoadRequest>,
) {
    try {
        coroutineScope {
            launchSubcategoryWorker(channel, this@subcategoryWorker)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation keeps propagating.
        throw error
    } catch (error: Exception) {
        PerformanceTrace.error("home_subcategory_worker_failed", error)
        loadingSubcategoryKeys.clear()
    }
}
