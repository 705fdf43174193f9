/*
 * Bounds the size of non-media API responses by Xtream action. Requests that look like media, by
 * Range header or path, pass through untouched. Other responses are still passed through if their
 * content type is media. Otherwise a declared length over the action's limit is rejected at once,
 * and the body is wrapped in LimitedResponseBody with the same limit.
 */
package com.zalrevan.app.data

import java.io.IOException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

class ApiResponseSizeInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (isKnownMediaRequest(request.url.encodedPath, request.header("Range"))) {
            return chain.proceed(request)
        }

        val response = chain.proceed(request)
        // Responses without a body are returned unchanged.
        val body = response.body ?: return response
        if (isMediaContentType(body.contentType()?.toString())) return response

        val action = request.url.queryParameter("action")
        val maxBytes = limitFor(action)
        // contentLength is -1 when unknown, so this catches only declared oversize. Undeclared
        // lengths are left to the wrapper.
        if (body.contentLength() > maxBytes) {
            // Closed before throwing so the response body's resources are released.
            body.close()
            throw IOException("API response exceeds safe limit")
        }
        return response.newBuilder()
            .body(LimitedResponseBody(body, maxBytes))
            .build()
    }

    private fun isKnownMediaRequest(path: String, rangeHeader: String?): Boolean {
        // Any non-blank Range header counts as media, whatever the path.
        if (!rangeHeader.isNullOrBlank()) return true
        val normalized = path.lowercase(Locale.ROOT)
        return normalized.startsWith("/movie/") ||
            normalized.startsWith("/series/") ||
            normalized.startsWith("/live/") ||
            normalized.endsWith(".m3u8") ||
            normalized.endsWith(".mpd") ||
            normalized.endsWith(".mp4") ||
            normalized.endsWith(".mkv") ||
            normalized.endsWith(".ts") ||
            normalized.endsWith(".m4s") ||
            normalized.endsWith(".aac")
    }

    private fun isMediaContentType(raw: String?): Boolean {
        val value = raw.orEmpty().lowercase(Locale.ROOT)
        return value.startsWith("video/") ||
            value.startsWith("audio/") ||
            value.contains("mpegurl") ||
            value.contains("dash+xml") ||
            value.contains("mp2t")
    }

    /**
     * The action is trimmed and lowercased first. For example, "GET_SERIES_INFO " maps to 24 MiB.
     * A missing or unlisted action gets 2 MiB.
     */
    private fun limitFor(action: String?): Long = when (action?.trim()?.lowercase(Locale.ROOT)) {
        "get_live_streams" -> 128L * 1024L * 1024L
        "get_vod_streams", "get_series" -> 128L * 1024L * 1024L
        "get_series_info" -> 24L * 1024L * 1024L
        "get_vod_categories", "get_series_categories", "get_live_categories" -> 4L * 1024L * 1024L
        "get_vod_info" -> 4L * 1024L * 1024L
        else -> 2L * 1024L * 1024L
    }
}
