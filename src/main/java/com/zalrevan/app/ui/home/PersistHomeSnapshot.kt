/*
 * Writes the four catalog lists and the cached categories to homeCacheStore under the given owner
 * as a best-effort step. A write failure is logged through PerformanceTrace and swallowed, so the
 * caller carries on.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException

/**
 * Persiste o snapshot do catálogo no cache da home.
 */
internal suspend fun HomeViewModel.persistHomeSnapshot(
    owner: String,
    movies: List<Content>,
    series: List<Content>,
    animes: List<Content>,
    doramas: List<Content>,
    cachedCategories: List<Category>
) {
    // Cancellation is caught first so that the broad Exception catch below never swallows it.
    try {
        homeCacheStore.write(
            owner,
            movies,
            series,
            animes,
            doramas,
            cachedCategories
        )
    } catch (cancelled: CancellationException) {
        // Cancelamento não é falha.
        throw cancelled
    } catch (e: Exception) {
        // Falha ao gravar o snapshot é registrada e não interrompe o fluxo.
        PerformanceTrace.error("home_snapshot_write_failed", e)
    }
}
