/*
 * Holds what the app needs to reach the streaming provider: the signed-in credentials, the shared
 * API client, the Retrofit service on https://iptv.example/, and a separate client for media.
 *
 * httpClient logs every call through ApiNetworkMetrics and bounds each answer through
 * ApiResponseSizeInterceptor (2 MiB to 128 MiB by action); it connects in 10 s and waits up to
 * 30 s between bytes. mediaHttpClient (streams, probes, the DLNA relay, ExoPlayer) has its own
 * dispatcher and connection pool, logs through MediaNetworkMetrics and has no size limit, so
 * cancelApiRequests, which cancels every queued and running API call when playback takes
 * priority, never stops media. ScreenApiServiceFactory builds its client from httpClient with
 * its own dispatcher, so Screen API calls are not cancelled either.
 *
 * swrPut and swrProfile are a small in-memory stale-while-revalidate cache: each entry keeps its
 * value with the time it was stored and its time to live, and stays readable after that time until
 * a new put replaces it; clear() empties it.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val BASE_URL = "https://iptv.example/"

    /**
     * Set by ContentRepository.authenticate and SessionStore.restoreIntoApiClient, cleared on
     * logout. Kotlin callers also read them as getUsername()/getPassword(), hence the JVM names.
     */
    @get:JvmName("currentUsername")
    @Volatile
    var username: String? = null

    @get:JvmName("currentPassword")
    @Volatile
    var password: String? = null

    fun getUsername(): String? = username

    fun getPassword(): String? = password

    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .eventListenerFactory(ApiNetworkMetrics)
            .addInterceptor(ApiResponseSizeInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Connects in 10 s and waits up to 20 s between bytes; redirects are followed, as CDNs often
     * answer a stream URL with one.
     */
    val mediaHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .eventListenerFactory(MediaNetworkMetrics)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Cancels every queued and running call of httpClient; the callers' suspend functions then
     * fail with an IOException ("Canceled").
     */
    fun cancelApiRequests() {
        httpClient.dispatcher.cancelAll()
    }

    /**
     * Forgets the credentials and the cached entries and cancels the calls made with them.
     */
    fun clear() {
        username = null
        password = null
        swrCache.clear()
        cancelApiRequests()
    }

    /**
     * One cached value; fresh for ttlMs after storedAtMs (elapsedRealtime).
     */
    class SwrEntry<T>(val data: T?, val storedAtMs: Long, val ttlMs: Long)

    private val swrCache = ConcurrentHashMap<String, SwrEntry<*>>()

    /**
     * Stores loader(previous value) under key for ttlMs, for example the today's games list under
     * "today_games_<user>" for the home cache time.
     */
    fun <T> swrPut(key: String, loader: (T?) -> T, ttlMs: Long) {
        @Suppress("UNCHECKED_CAST")
        val previous = swrCache[key]?.data as T?
        swrCache[key] = SwrEntry(loader(previous), SystemClock.elapsedRealtime(), ttlMs)
    }

    /**
     * The cached profile of username under "profile_<user>": data.first is the profile's
     * quick-access tab key; data is null when nothing was stored there.
     */
    fun swrProfile(username: String): SwrEntry<Pair<String, String>> {
        @Suppress("UNCHECKED_CAST")
        return swrCache["profile_$username"] as? SwrEntry<Pair<String, String>>
            ?: SwrEntry(null, 0L, 0L)
    }
}
