/*
 * Carries the optional details found in an episode's info object, including a text duration beside
 * a numeric seconds count and several image fields.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.SerializedName

data class XtreamEpisodeInfo(
    val name: String? = null,
    val title: String? = null,
    val plot: String? = null,
    val duration: String? = null,
    @SerializedName("duration_secs")
    val durationSeconds: Long? = null,
    @SerializedName("movie_image")
    val movieImage: String? = null,
    @SerializedName("cover_big")
    val coverBig: String? = null,
    val cover: String? = null,
    @SerializedName("still_path")
    val stillPath: String? = null
)
