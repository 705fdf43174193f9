/*
 * Fills in the anime and then the dorama curated rails after staggered waits, only while each
 * cache is still empty, and republishes home whenever a load returns items.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun HomeViewModel.scheduleMissingCurated() {
    try {
        delay(500)
        if (animesCache.isEmpty()) {
            // An empty result leaves the cache empty and skips publishing.
            loadCuratedContent(HomeViewModel.ANIME_KEYWORDS).takeIf { it.isNotEmpty() }?.let {
                animesCache = it
                scheduleHomePublish(true)
            }
        }
        delay(2_000)
        if (doramasCache.isEmpty()) {
            loadCuratedContent(HomeViewModel.DORAMA_KEYWORDS).takeIf { it.isNotEmpty() }?.let {
                doramasCache = it
                scheduleHomePublish(true)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PerformanceTrace.error("home_missing_curated_failed", e)
    }
}
