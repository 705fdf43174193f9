/*
 * Records the playback position and duration of one content item as of updatedAt. The episode
 * lists default to null and currentEpisodeIndex defaults to 0.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

data class WatchProgress(
    val content: Content,
    val videoUrl: String,
    val playbackTitle: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val episodeUrls: List<String>? = null,
    val episodeTitles: List<String>? = null,
    val currentEpisodeIndex: Int = 0,
)
