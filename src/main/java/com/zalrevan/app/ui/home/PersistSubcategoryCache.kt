/*
 * Waits 650 ms, then saves the subcategory rails to the home cache for the logged-in user on the
 * IO dispatcher.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.persistSubcategoryCache() {
    try {
        delay(650)
        // With no username, nothing is saved.
        val user = ApiClient.username ?: return
        // Copied before the thread switch, so later changes to the map don't reach the write.
        val snapshot = LinkedHashMap(subcategoryContents)
        withContext(Dispatchers.IO) {
            homeCacheStore.writeSubcategoryRails(user, snapshot)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PerformanceTrace.error("home_subcategory_cache_failed", e)
    }
}
