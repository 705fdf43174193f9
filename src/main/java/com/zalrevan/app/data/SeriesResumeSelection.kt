/*
 * Picks which active episode of a series to resume, using the saved URL, the saved title and each
 * episode's progress, in the order listed in the select documentation.
 */
package com.zalrevan.app.data

import android.net.Uri

import com.zalrevan.app.model.Episode
import com.zalrevan.app.ui.player.protectedMediaPublicId

internal object SeriesResumeSelection {
    /**
     * Priority:
     * 1. Protected episode id parsed from the saved URL.
     * 2. Exact video URL fallback.
     * 3. Most recently updated unfinished per-episode progress.
     * 4. Exact episode title from the resume point.
     */
    fun select(
        episodes: List<Episode>,
        savedUrl: String,
        savedTitle: String,
        progress: (Episode) -> EpisodeProgress
    ): Episode? {
        val activeEpisodes = episodes.filter { it.isActive }
        // When the saved URL yields a protected episode id, that id decides alone: a missing or
        // duplicate match returns null instead of trying the later rules. A parse failure only
        // skips this step.
        runCatching { protectedMediaPublicId(Uri.parse(savedUrl), "episode") }.getOrNull()?.let { episodeId ->
            return activeEpisodes.singleOrNull { it.id == episodeId }
        }
        activeEpisodes.singleOrNull { it.videoUrl == savedUrl && savedUrl.isNotBlank() }?.let { return it }
        // progress is called again for each candidate while comparing updatedAt.
        return activeEpisodes
            .filter { episode -> progress(episode).let { !it.completed && it.positionMs > 0L } }
            .maxByOrNull { progress(it).updatedAt }
            ?: activeEpisodes.singleOrNull { savedTitle.isNotBlank() && it.title == savedTitle }
    }
}
