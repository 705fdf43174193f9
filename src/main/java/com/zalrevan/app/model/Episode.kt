/*
 * Describes one series episode read from JSON, with SerializedName renaming keys such as episode,
 * name and source_url onto clearer property names.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.SerializedName

/**
 * Season defaults to 1, and historySeason and historyEpisode stay null unless they are supplied.
 */
data class Episode(
    val id: Int,
    @SerializedName("episode") val number: Int,
    @SerializedName("name") val title: String,
    val season: Int = 1,
    val description: String? = null,
    val duration: String? = null,
    val imageUrl: String? = null,
    @SerializedName("source_url") val videoUrl: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("history_season") val historySeason: Int? = null,
    @SerializedName("history_episode") val historyEpisode: Int? = null
)
