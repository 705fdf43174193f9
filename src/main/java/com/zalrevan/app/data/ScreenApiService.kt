/*
 * Declares the screen API endpoints as Retrofit suspend calls, built by ScreenApiServiceFactory
 * against the gateway base URL. Null query and header arguments are left out of the request, so
 * optional filters and cursors simply disappear. Methods returning a body type throw HttpException
 * on non-2xx responses, which gateway extensions catch where a status has meaning.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject
import com.zalrevan.app.model.Category
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ScreenApiService {
    @POST("v1/auth")
    suspend fun authenticate(@Body body: ScreenAuthRequest): ScreenAuthResponse

    /**
     * Same endpoint as authenticate, but the raw Response lets callers read error statuses and
     * untyped JSON without an exception.
     */
    @POST("v1/auth")
    suspend fun authenticateForPlayback(@Body body: ScreenAuthRequest): Response<JsonObject>

    @GET("v1/bootstrap")
    suspend fun home(@Query("limit") limit: Int = 10): ScreenHomeResponse

    @GET("v1/home-v8")
    suspend fun homeV8(): JsonObject

    @GET("v1/categories")
    suspend fun categories(@Query("type") type: String? = null): List<Category>

    @GET("v1/sections/{sectionKey}")
    suspend fun section(
        @Path("sectionKey") sectionKey: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 60,
    ): ScreenPageResponse

    @GET("v1/providers/{providerKey}")
    suspend fun provider(
        @Path("providerKey") providerKey: String,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 36,
    ): ScreenProviderResponse

    @GET("v1/search")
    suspend fun search(
        @Query("q") query: String,
        @Query("type") type: String?,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 60,
    ): ScreenPageResponse

    @GET("v1/catalog")
    suspend fun catalog(
        @Query("type") type: String,
        @Query("category_id") categoryId: Int? = null,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 24,
    ): ScreenPageResponse

    /**
     * Unlike catalog, no filter has a default; null ones are left out of the request.
     */
    @GET("v1/catalog-filter")
    suspend fun filteredCatalog(
        @Query("type") type: String,
        @Query("category_id") categoryId: Int?,
        @Query("section") section: String?,
        @Query("provider") provider: String?,
        @Query("sort") sort: String,
        @Query("kind") kind: String?,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
    ): ScreenPageResponse

    @GET("v1/title")
    suspend fun detail(
        @Query("type") type: String,
        @Query("id") id: Int,
    ): ScreenDetailResponse

    /**
     * The absolute URL bypasses the base URL; its path ends in /catalog-metadata, so the
     * interceptor gives it a 25 s read timeout and still attaches the gateway token.
     */
    @GET("https://app.media-catalog.example/api/catalog-metadata")
    suspend fun cast(
        @Query("type") type: String,
        @Query("id") id: Int,
    ): JsonObject

    /**
     * The fixed header is sent on every seasons call, alongside the interceptor's headers.
     */
    @GET("v1/seasons")
    @Headers("X-ZalreVan-Episode-Order: canonical-v1")
    suspend fun seasons(@Query("series_id") seriesId: Int): ScreenSeasonsResponse

    @GET("v1/episodes")
    @Headers("X-ZalreVan-Episode-Order: canonical-v1")
    suspend fun episodes(
        @Query("series_id") seriesId: Int,
        @Query("season") season: Int? = null,
    ): ScreenEpisodesResponse

    /**
     * id and seriesId may both be null and are then omitted; source_uuid is always sent.
     */
    @GET("v1/episode-markers")
    suspend fun episodeMarkers(
        @Query("id") id: Int?,
        @Query("series_id") seriesId: Int?,
        @Query("source_uuid") uuid: String,
    ): JsonObject

    @POST("v1/editions")
    suspend fun editions(@Body body: JsonObject): DeliveryEditionsResponse

    /**
     * Default limit is 40; todayGamesFresh asks for 60.
     */
    @GET("v1/today-games")
    suspend fun todayGames(@Query("limit") limit: Int = 40): ScreenTodayGamesResponse

    /**
     * The path ends in /sports-agenda, so reads may take 15 s.
     */
    @GET("v1/sports-agenda")
    suspend fun footballAgenda(): FootballAgenda

    /**
     * This path matches none of the interceptor's suffixes and keeps the 3 s read timeout.
     */
    @GET("v1/football-agenda/{id}/details")
    suspend fun footballDetails(@Path("id") id: String): JsonObject

    /**
     * Reads may take 20 s; channels is the comma-joined token list built by the List overload.
     */
    @GET("v1/sports-agenda/select")
    suspend fun selectFootballChannel(
        @Query("channels") channels: String,
        @Query("game_id") gameId: String,
    ): FootballSelection

    @GET("v1/recommendations/{type}/{id}")
    suspend fun recommendations(
        @Path("type") type: String,
        @Path("id") id: Int,
        @Query("limit") limit: Int = 18,
    ): ScreenRecommendationsResponse

    @GET("v1/play")
    suspend fun play(
        @Query("type") type: String,
        @Query("id") id: Int,
        @Query("expected_tmdb") expectedTmdb: Int? = null,
    ): ScreenPlayResponse

    /**
     * When authorization is null the interceptor substitutes the gateway bearer token, if one is
     * set.
     */
    @POST("v1/playback-presence/{action}")
    suspend fun playbackPresence(
        @Path("action") action: String,
        @Body body: JsonObject,
        @Header("Authorization") authorization: String? = null,
    ): JsonObject

    @GET("v1/content-requests/status")
    suspend fun contentRequestsStatus(): JsonObject

    /**
     * A 422 throws here; submitContentRequestOrRejection turns the content_not_allowed case into a
     * result.
     */
    @POST("v1/content-requests")
    suspend fun submitContentRequest(@Body body: JsonObject): JsonObject

    /**
     * The explicit header keeps the interceptor from adding the gateway token.
     */
    @POST("v1/favorites/sync")
    suspend fun syncFavorites(
        @Header("Authorization") authorization: String,
        @Body body: FavoriteSyncRequest,
    ): FavoriteSyncResponse
}
