/*
 * Reloads the personal sections on the IO dispatcher and republishes the home only when they
 * changed. Failures other than cancellation are logged, not thrown.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.refreshPersonalSections() {
    try {
        val (cw, saved) = withContext(Dispatchers.IO) {
            loadPersonalSections()
        }
        // Lists are compared by equality, so an identical reload skips both the state writes and
        // publishing.
        if (cw == continueWatching && saved == savedList) return
        continueWatching = cw
        savedList = saved
        // When another tab is selected or a drawer category is pending, the new lists are stored
        // but not published.
        if (selectedTab != 0 || drawerCategoryPending) {
            return
        }
        if (serverDrivenMode) {
            publishServerDrivenSections()
        } else {
            publishSectionsIfChanged()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PerformanceTrace.error("home_personal_sections_failed", e)
    }
}
