/*
 * Holds one series episode decoded by Gson, with details nested in info.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalrevan.app.data.FlexibleIntAdapter

/**
 * id, number and season are read through FlexibleIntAdapter; keys without SerializedName match the
 * property name.
 */
data class XtreamEpisode(
    @JsonAdapter(FlexibleIntAdapter::class)
    val id: Int = 0,
    @SerializedName("episode_num")
    @JsonAdapter(FlexibleIntAdapter::class)
    val number: Int = 0,
    val title: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    val season: Int = 1,
    @SerializedName("container_extension")
    val extension: String? = null,
    val info: XtreamEpisodeInfo? = null
)
