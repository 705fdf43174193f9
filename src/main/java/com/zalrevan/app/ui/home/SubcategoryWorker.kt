/*
 * Runs a coroutine that takes subcategory load requests from the channel one at a time and loads
 * each in order.
 */
package com.zalrevan.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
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
