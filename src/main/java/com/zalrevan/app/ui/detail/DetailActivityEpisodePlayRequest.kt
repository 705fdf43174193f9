/*
 * Waits for identityReady, then launches the given episode; other failures are logged and reported
 * to the user as a transient error.
 */
package com.zalrevan.app.ui.detail

import com.zalrevan.app.model.Episode
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException

internal suspend fun DetailActivity.runEpisodePlayRequest(selectedEpisode: Episode) {
    try {
        identityReady.await()
        launchSelectedEpisode(selectedEpisode)
    } catch (error: CancellationException) {
        // Rethrown before the general catch so a cancelled request ends quietly instead of showing
        // an error.
        throw error
    } catch (error: Exception) {
        PerformanceTrace.error("detail_episode_play_failed", error)
        showTransientError("Não foi possível iniciar este episódio. Tente novamente.")
    } finally {
        playRequestJob = null
    }
}
