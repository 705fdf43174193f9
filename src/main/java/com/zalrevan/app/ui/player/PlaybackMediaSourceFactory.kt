/*
 * Builds a Media3 MediaSource for a playback URL by guessing the stream format from the URL text.
 * HLS and DASH are picked by extension or substring, and anything else plays progressively. Every
 * source shares one lazily built OkHttp data source factory.
 */
package com.zalrevan.app.ui.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.zalrevan.app.data.ApiClient
import java.util.Locale

@UnstableApi
object PlaybackMediaSourceFactory {
    /**
     * Built on first use and reused by every source, so all requests carry the same headers.
     */
    private val dataSourceFactory by lazy {
        OkHttpDataSource.Factory(ApiClient.mediaHttpClient)
            .setUserAgent("ZALREVAN-Mobile/3.23.1")
            .setDefaultRequestProperties(
                mapOf(
                    "Accept" to "*/*",
                    "Accept-Encoding" to "identity",
                ),
            )
    }

    fun create(url: String): MediaSource {
        // Extension checks drop the query, so "a.ts?x=.mp4" counts as .ts.
        val path = url.substringBefore('?')
        val normalizedUrl = url.lowercase(Locale.ROOT)
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .apply {
                when {
                    path.endsWith(".ts", ignoreCase = true) -> setMimeType(MimeTypes.VIDEO_MP2T)
                    path.endsWith(".mp4", ignoreCase = true) -> setMimeType(MimeTypes.VIDEO_MP4)
                }
            }
            .build()

        return when {
            // The substring test also matches m3u8 in a query, so "play?type=M3U8" goes to HLS.
            // This test runs before the DASH test.
            path.endsWith(".m3u8", ignoreCase = true) || normalizedUrl.contains("m3u8") ->
                HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
            path.endsWith(".mpd", ignoreCase = true) || normalizedUrl.contains(".mpd") ->
                DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            else ->
                ProgressiveMediaSource.Factory(PlaybackRedirectFactory(dataSourceFactory, Uri.parse(url)))
                    .createMediaSource(mediaItem)
        }
    }
}
