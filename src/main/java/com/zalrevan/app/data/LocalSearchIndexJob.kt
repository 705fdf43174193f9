/*
 * Runs one deferred rebuild of the local search index for an account and content type, waiting
 * before starting and yielding to playback, then logs timing or failure.
 */
package com.zalrevan.app.data

import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class LocalSearchIndexJob(
    private val account: String,
    private val type: String,
    private val expectedUpdated: Long
) {
    suspend operator fun invoke() {
        try {
            // Every rebuild waits a fixed 30 seconds before doing any work.
            delay(30_000L)
            // Defer indexing while playback is active
            while (ContentRepository.playbackHasPriority()) delay(1_500L)
            val startedAt = PerformanceTrace.now()
            val built = ContentRepository.localCatalog.rebuildSearchIndex(account, type, expectedUpdated)
            PerformanceTrace.mark("local_search_index_ready", startedAt, "type=$type, built=$built")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            PerformanceTrace.error("local_search_index_failed", error, "type=$type")
        }
    }
}
