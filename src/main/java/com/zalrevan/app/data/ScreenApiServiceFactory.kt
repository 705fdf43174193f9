/*
 * Builds the Retrofit service for the screen API on a tuned copy of the shared OkHttp client, or
 * returns null when the gateway is off. Every request passes one interceptor that sets JSON and
 * client headers, adds the gateway bearer token unless the call already carries Authorization, and
 * stretches the read timeout for three slow paths.
 */
package com.zalrevan.app.data

import com.zalrevan.app.ZalrevanApplication
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ScreenApiServiceFactory : () -> ScreenApiService? {
    override fun invoke(): ScreenApiService? {
        // Callers must handle null; no client or cache is built while the gateway is disabled.
        if (!ScreenApiGateway.enabled) return null
        // At most 4 calls run at once and at most 3 to one host; further calls queue.
        val dispatcher = Dispatcher().apply {
            maxRequests = 4
            maxRequestsPerHost = 3
        }
        // 48L * 1024L * 1024L is 50,331,648 bytes of response cache under the app cache directory.
        val cache = Cache(
            directory = File(ZalrevanApplication.instance.cacheDir, "screen-api-http-movie-groups-v1"),
            maxSize = 48L * 1024L * 1024L,
        )

        // Copy of the shared client with its own dispatcher, cache and pool; connect 2 s, read and
        // write 3 s unless the interceptor widens the read.
        val client = ApiClient.httpClient.newBuilder()
            .dispatcher(dispatcher)
            .cache(cache)
            .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Accept", "application/json")
                    .header("X-ZALREVAN-Client", "tv/4.1.1")
                    .header("X-ZALREVAN-Movie-Groups", "1")
                // A header set by the service method, as syncFavorites and playbackPresence allow,
                // wins; a null or blank gateway token adds nothing.
                if (chain.request().header("Authorization") == null) {
                    ScreenApiGateway.bearerToken
                        ?.takeIf { it.isNotBlank() }
                        ?.let { request.header("Authorization", "Bearer $it") }
                }
                // Slower endpoints get a longer read timeout than the client default.
	                if (chain.request().url.encodedPath.endsWith("/catalog-metadata")) {
	                    chain.withReadTimeout(25, TimeUnit.SECONDS).proceed(request.build())
	                } else if (chain.request().url.encodedPath.endsWith("/sports-agenda/select")) {
	                    chain.withReadTimeout(20, TimeUnit.SECONDS).proceed(request.build())
	                } else if (chain.request().url.encodedPath.endsWith("/sports-agenda")) {
	                    chain.withReadTimeout(15, TimeUnit.SECONDS).proceed(request.build())
	                } else {
	                    chain.proceed(request.build())
	                }
	            }
            .build()

        return Retrofit.Builder()
            .baseUrl(ScreenApiGateway.baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ScreenApiService::class.java)
    }
}
