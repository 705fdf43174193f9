/*
 * After a five-second wait, fetches live EPG data for the candidates. Matching items, keyed by
 * type and id, are then patched into both the full and the displayed category lists.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun HomeViewModel.scheduleLiveEpgEnrichment(
    candidates: List<Content>,
    request: HomeViewModel.CategoryRequest
) {
    try {
        delay(5_000)
        val enriched = repository.enrichLiveEpg(candidates, 4)
        // Drops the results if another category request became active during the wait or fetch.
        if (activeCategoryRequest != request) return
        val patch = enriched.associateBy { it.type to it.id }
        if (patch.isEmpty()) return
        // Unmatched items stay as they are, so order and size are kept; for example, only the item
        // keyed (LIVE, 7) is replaced.
        fullCategoryContent = fullCategoryContent.map { item -> patch[item.type to item.id] ?: item }
        _categoryContent.value = _categoryContent.value.orEmpty().map { item -> patch[item.type to item.id] ?: item }
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        PerformanceTrace.error("live_epg_enrichment_failed", err)
    }
}
