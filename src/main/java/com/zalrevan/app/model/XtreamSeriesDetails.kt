/*
 * Holds the info block of a series detail response. Unlike the listing model, most fields use
 * Gson's default conversion, and only backdrop_path goes through a flexible list adapter.
 */
package com.zalrevan.app.model

import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalrevan.app.data.FlexibleStringListAdapter

/**
 * Overlapping pairs such as name and title, or plot and description, are read into separate
 * fields, and episodeRunTime stays a raw JsonElement so any shape is accepted.
 */
data class XtreamSeriesDetails(
    val name: String? = null,
    val title: String? = null,
    val plot: String? = null,
    val description: String? = null,
    val rating: String? = null,
    val year: String? = null,
    @SerializedName(value = "tmdb_id", alternate = ["tmdb", "tmdbId"])
    val tmdbId: String? = null,
    @SerializedName(value = "episode_run_time", alternate = ["episodeRunTime"])
    val episodeRunTime: JsonElement? = null,
    @SerializedName(value = "releaseDate", alternate = ["release_date", "releasedate"])
    val releaseDate: String? = null,
    val genre: String? = null,
    val cover: String? = null,
    @JsonAdapter(FlexibleStringListAdapter::class)
    @SerializedName("backdrop_path")
    val backdropPath: List<String>? = null
)
