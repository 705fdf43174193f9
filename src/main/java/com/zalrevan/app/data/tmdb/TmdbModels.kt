/*
 * The TMDB v3 answers TmdbMetadataRepository reads, as Gson models with TMDB's snake_case keys.
 * Every field has a default, so Kotlin gives each class a no-argument constructor and a key TMDB
 * leaves out keeps its default (lists empty, ids and vote counts 0) instead of null. Dates are
 * "yyyy-MM-dd" text ("" when unknown), of which only the year is used; runtimes are minutes.
 */
package com.zalrevan.app.data.tmdb

import com.google.gson.annotations.SerializedName

data class TmdbGenre(
    val id: Int = 0,
    val name: String? = null,
)

data class TmdbMovieDetails(
    val id: Int = 0,
    val title: String? = null,
    val overview: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    val genres: List<TmdbGenre> = emptyList(),
    val runtime: Int? = null,
)

data class TmdbTvDetails(
    val id: Int = 0,
    val name: String? = null,
    val overview: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    val genres: List<TmdbGenre> = emptyList(),
    @SerializedName("episode_run_time") val episodeRunTime: List<Int> = emptyList(),
)

/**
 * One page of a search; the repository reads only the first page's results.
 */
data class TmdbSearchResponse<T>(
    val results: List<T> = emptyList(),
)

data class TmdbMovieSearchResult(
    val id: Int = 0,
    val title: String? = null,
    @SerializedName("original_title") val originalTitle: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("vote_count") val voteCount: Int = 0,
)

data class TmdbTvSearchResult(
    val id: Int = 0,
    val name: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("vote_count") val voteCount: Int = 0,
)

data class TmdbSeasonDetails(
    val episodes: List<TmdbEpisode> = emptyList(),
)

data class TmdbEpisode(
    @SerializedName("episode_number") val episodeNumber: Int = 0,
    val name: String? = null,
    val overview: String? = null,
    val runtime: Int? = null,
    @SerializedName("still_path") val stillPath: String? = null,
)
