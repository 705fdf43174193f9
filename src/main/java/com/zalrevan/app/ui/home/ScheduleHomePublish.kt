/*
 * Waits 16 ms, then publishes home with the given persist flag, only if the home tab is still
 * selected and no drawer category is pending.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.scheduleHomePublish(persist: Boolean) {
    try {
        delay(16)
        if (!drawerCategoryPending && selectedTab == 0) {
            publishHomeNow(persist)
        }
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        PerformanceTrace.error("home_publish_failed", err)
    }
}
