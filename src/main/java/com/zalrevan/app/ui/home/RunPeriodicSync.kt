/*
 * Refreshes home every three minutes while the first tab is selected and no drawer category is
 * pending. When the screen gateway is enabled it uses the server-driven refresh, otherwise
 * separate category, catalog and games syncs. HomeViewModel.schedulePeriodicSync runs it in
 * periodicSyncJob.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.runPeriodicSync() {
    try {
        if (selectedTab != 0 || drawerCategoryPending) return
        delay(180_000)
        while (true) {
            if (selectedTab != 0 || drawerCategoryPending) return
            if (ScreenApiGateway.enabled) {
                refreshServerDrivenHome(true)
            } else {
                startCategorySync()
                startCoreCatalogSync()
                refreshTodayGames(true)
            }
            // Checked again after the sync, so a tab change during it ends the loop before another
            // wait.
            if (selectedTab != 0 || drawerCategoryPending) return
            delay(180_000)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PerformanceTrace.error("home_periodic_sync_failed", e)
    }
}
