/*
 * The info object of a get_vod_info answer. Providers differ in how they type these fields (a year
 * or rating may come as a number or a string, backdrop_path as an array or as one string), so the
 * text fields go through the Flexible adapters and stay strings for the caller to parse;
 * duration_secs is read by Gson as a Long, quoted ("3725") or not.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalrevan.app.data.FlexibleNullableStringAdapter
import com.zalrevan.app.data.FlexibleStringListAdapter

/**
 * The fields ContentRepository reads to enrich a movie: title, synopsis (plot, else description),
 * year (year, else the first 19xx/20xx in releaseDate), rating, poster (movieImage, else
 * coverBig), backdrop, genre ("Drama, Comedy"), duration and the TMDB id.
 */
data class XtreamVodInfo(
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val name: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val plot: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val description: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val year: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "releasedate", alternate = ["releaseDate", "release_date"])
    val releaseDate: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val rating: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName("movie_image")
    val movieImage: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName("cover_big")
    val coverBig: String? = null,
    @JsonAdapter(FlexibleStringListAdapter::class)
    @SerializedName("backdrop_path")
    val backdropPath: List<String>? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val genre: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val duration: String? = null,
    @SerializedName("duration_secs")
    val durationSeconds: Long? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "tmdb_id", alternate = ["tmdb", "tmdbId"])
    val tmdbId: String? = null
)
