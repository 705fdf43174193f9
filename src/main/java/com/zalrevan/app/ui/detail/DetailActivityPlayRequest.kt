/*
 * Waits for identityReady, then launches the selected content; any failure other than cancellation
 * is logged and shown as a transient error.
 */
package com.zalrevan.app.ui.detail

import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException

internal suspend fun DetailActivity.runPlayRequest() {
    try {
        identityReady.await()
        launchSelectedContent()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        PerformanceTrace.error("detail_play_request_failed", error)
        showTransientError("Não foi possível iniciar este conteúdo. Tente novamente.")
    } finally {
        // Cleared on every exit, cancellation included, so playRequestJob never points at a
        // finished request.
        playRequestJob = null
    }
}
