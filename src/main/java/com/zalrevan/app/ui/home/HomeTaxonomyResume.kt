/*
 * After a 300 ms delay, restores the cached taxonomy if a username exists, then starts both syncs
 * and calls scheduleMissingCurated, in that order.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.util.PerformanceTrace

internal suspend fun HomeViewModel.resumeTaxonomy() {
    try {
        kotlinx.coroutines.delay(300)
        val username = ApiClient.getUsername()
        if (username != null) {
            restoreCachedTaxonomy(username)
        }
        startCategorySync()
        startCoreCatalogSync()
        scheduleMissingCurated()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other failures are logged and then handed to scheduleHomeRecovery.
        PerformanceTrace.error("home_taxonomy_resume_failed", e)
        scheduleHomeRecovery()
    }
}
