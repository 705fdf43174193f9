/*
 * Rebuilds the featured banner list after a short pause, topping up the ready items with enriched
 * editorial movies to at most five.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.ContentDeduplicator
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.refreshFeatured(
    ready: List<Content>,
    editorial: List<Content>,
) {
    try {
        delay(250)
        // The 250 ms pause is followed by a state check: the refresh is abandoned if the tab is
        // not 0, a drawer category is pending, or home sections are off.
        if (selectedTab != 0 ||
            drawerCategoryPending ||
            _isHomeSections.value == false
        ) return
        // For example, 3 ready items leave 2 slots to fill from editorial.
        val missingSlots = 5 - ready.size
        val enrichedEditorial = enrichEditorialSlots(editorial, missingSlots)
        val eligible = enrichedEditorial.filter { isEligibleForFeaturedBanner(it) }
        // Ready items are placed before editorial ones, then deduplicated and capped at five.
        val merged = ContentDeduplicator.deduplicate(ready + eligible).take(5)
        // Only a non-empty list that differs from the current one is published.
        if (merged.isNotEmpty() && _featuredContent.value != merged) {
            _featuredContent.value = merged
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        PerformanceTrace.error("home_featured_job_failed", error)
    }
}
