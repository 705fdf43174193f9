/*
 * The TMDB v3 API as TmdbMetadataRepository uses it: movie and TV details, movie and TV search
 * (optionally narrowed to a release or first-air year) and one TV season's episodes, as Retrofit
 * suspend calls on https://api.themoviedb.org/ through its own small OkHttp client (connect 5 s,
 * read 10 s), so cancelling provider API calls never cancels these. The code names no API key or
 * language, so none is sent. Non-2xx answers throw HttpException, which the repository turns into
 * "keep the content as it is".
 */
package com.zalrevan.app.data.tmdb

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface TmdbService {
    @GET("3/movie/{id}")
    suspend fun movieDetails(@Path("id") id: Int): TmdbMovieDetails

    @GET("3/tv/{id}")
    suspend fun tvDetails(@Path("id") id: Int): TmdbTvDetails

    /**
     * A null year drops the filter; the repository retries that way when a year finds nothing.
     */
    @GET("3/search/movie")
    suspend fun searchMovies(
        @Query("query") query: String,
        @Query("year") year: Int?,
    ): TmdbSearchResponse<TmdbMovieSearchResult>

    @GET("3/search/tv")
    suspend fun searchTv(
        @Query("query") query: String,
        @Query("first_air_date_year") year: Int?,
    ): TmdbSearchResponse<TmdbTvSearchResult>

    @GET("3/tv/{id}/season/{season}")
    suspend fun seasonDetails(
        @Path("id") tvId: Int,
        @Path("season") season: Int,
    ): TmdbSeasonDetails
}

object TmdbClient {
    private const val BASE_URL = "https://api.themoviedb.org/"

    val service: TmdbService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TmdbService::class.java)
    }
}
