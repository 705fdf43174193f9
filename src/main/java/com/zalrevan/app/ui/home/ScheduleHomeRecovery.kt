/*
 * After the delay for this attempt, re-runs home initialization if the home tab is showing, no
 * drawer category is pending and home data is still empty.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.scheduleHomeRecovery(attempt: Int) {
    try {
        // An attempt outside HOME_RECOVERY_DELAYS_MS throws here, and the error is only logged.
        delay(HomeViewModel.HOME_RECOVERY_DELAYS_MS[attempt])
        val derivedHomeEmpty = if (ScreenApiGateway.enabled) {
            serverHomeSections.isEmpty()
        } else {
            // Without the server gateway, any one of these three lists being empty counts as
            // empty.
            moviesCache.isEmpty() || seriesCache.isEmpty() || categories.isEmpty()
        }
        val stillEmpty = derivedHomeEmpty
        if (selectedTab == 0 && !drawerCategoryPending && stillEmpty) {
            homeRecoveryJob = null
            loadDataJob = null
            initHome()
        }
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        PerformanceTrace.error("home_recovery_failed", err)
    }
}
