/*
 * Declares the streaming provider's Xtream-style API as Retrofit suspend calls, built by ApiClient
 * against https://iptv.example/ (the same host ContentRepository builds stream URLs from). Every
 * call is a GET on player_api.php with username and password as query parameters; with no action
 * it answers the account's user_info and server_info, otherwise the action names the list wanted,
 * for example player_api.php?username=u&password=p&action=get_vod_streams&category_id=12.
 * A null categoryId drops the parameter, so the whole catalogue of that type comes back.
 * The ResponseBody forms ("Raw", "Preview", "Body") are @Streaming: the body is not read into
 * memory, so callers can parse large arrays item by item and stop early; they must close it.
 * Non-2xx answers throw HttpException.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.XtreamAuthResponse
import com.zalrevan.app.model.XtreamCategory
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamSeriesInfo
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.model.XtreamVodInfoResponse
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiService {
    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String,
    ): XtreamAuthResponse

    @Streaming
    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategoriesRaw(
        @Query("username") username: String,
        @Query("password") password: String,
    ): ResponseBody

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<XtreamCategory>

    @Streaming
    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategoriesRaw(
        @Query("username") username: String,
        @Query("password") password: String,
    ): ResponseBody

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<XtreamCategory>

    @Streaming
    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategoriesRaw(
        @Query("username") username: String,
        @Query("password") password: String,
    ): ResponseBody

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<XtreamCategory>

    @Streaming
    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreamsBody(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: Int? = null,
    ): ResponseBody

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: Int? = null,
    ): List<XtreamStream>

    @Streaming
    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreamsPreview(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: Int? = null,
    ): ResponseBody

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: Int? = null,
    ): List<XtreamStream>

    @Streaming
    @GET("player_api.php?action=get_series")
    suspend fun getSeriesPreview(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: Int? = null,
    ): ResponseBody

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: Int? = null,
    ): List<XtreamSeries>

    /**
     * An unknown id answers an empty info, which callers treat as a missing record.
     */
    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: Int,
    ): XtreamVodInfoResponse

    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int,
    ): XtreamSeriesInfo

    /**
     * The next `limit` programmes of one live stream; the body is either a JSON array of
     * XtreamEpgEntry or an object wrapping one (ShortEpgLoader looks under "epg_list",
     * "listings", "data" and similar keys).
     */
    @Streaming
    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpgBody(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("limit") limit: Int,
    ): ResponseBody
}
