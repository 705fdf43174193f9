/*
 * Loads one virtual home rail under the view model's shared semaphore with a 2.4-second timeout.
 * It records the key as loaded or failed, then always clears its loading and job entries. Sections
 * are republished only while tab 0 is shown and no drawer category is pending.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.VirtualCategoryTarget
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

private class VirtualHomeRailRequest(
    private val model: HomeViewModel,
    private val key: String,
    private val targets: List<VirtualCategoryTarget>
) {
    suspend operator fun invoke() {
        val semaphore = model.virtualRailSemaphore
        try {
            semaphore.acquire()
            val loaded = try {
                withTimeoutOrNull(2_400L) { VirtualHomePreviewLoader(model, targets).invoke() }
            } finally {
                // Released right after the load, so the permit is never held while results are
                // handled.
                semaphore.release()
            }
            // A late result after leaving tab 0 is dropped unrecorded. A null from a timeout marks
            // failure.
            if (model.selectedTab != 0 || model.drawerCategoryPending) return
            if (loaded == null) {
                model.failedVirtualRailKeys += key
            } else {
                val sanitized = model.sanitizeContents(loaded, true).take(10)
                // Sanitized to nothing counts as both loaded and failed.
                if (sanitized.isEmpty()) {
                    model.loadedVirtualRailKeys += key
                    model.failedVirtualRailKeys += key
                } else {
                    model.virtualRailContents[key] = sanitized
                    model.loadedVirtualRailKeys += key
                    model.failedVirtualRailKeys -= key
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation propagates instead of being logged as a failure.
            throw error
        } catch (error: Exception) {
            model.failedVirtualRailKeys += key
            PerformanceTrace.error("home_virtual_rail_failed", error)
        } finally {
            model.loadingVirtualRailKeys -= key
            model.virtualRailJobs.remove(key)
            if (model.selectedTab == 0 && !model.drawerCategoryPending) {
                model.publishSectionsIfChanged()
            }
        }
    }
}
