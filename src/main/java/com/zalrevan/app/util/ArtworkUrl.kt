/*
 * Rewrites artwork URLs to the image width each screen needs, and picks Glide decode formats.
 * Null, blank and unmatched URLs pass through unchanged.
 */
package com.zalrevan.app.util

import android.content.Context
import com.bumptech.glide.load.DecodeFormat

object ArtworkUrl {
    /**
     * Matches a size segment after /t/p/, such as w500 or original, only when a slash follows it.
     */
    private val tmdbSize = Regex("(/t/p/)(?:w\\d+|original)(?=/)")

    fun poster(url: String?): String? = resize(url, "w342")
    fun gridPoster(url: String?): String? = resize(url, "w342")
    fun detailPoster(url: String?): String? = resize(url, "w780")
    fun banner(url: String?): String? = resize(url, "w780")
    fun hero(url: String?): String? =
        if (url.isNullOrBlank()) url
        else if (url.startsWith("https://media-host.example/zalrevan-api/assets/highlights/")) {
            // A highlight asset in the -tv or -mobile variant is mapped to its -web file.
            url.replace(Regex("-(web|tv|mobile)\\.webp$"), "-web.webp")
        } else {
            resize(url, "w1280")
        }
    fun detail(url: String?): String? = resize(url, "w1280")

    fun posterDecodeFormat(context: Context): DecodeFormat =
        DecodeFormat.PREFER_RGB_565

    fun liveLogoDecodeFormat(): DecodeFormat = DecodeFormat.PREFER_ARGB_8888

    private fun resize(url: String?, size: String): String? =
        if (url.isNullOrBlank()) url else if (!url.contains("image.tmdb.org/t/p/")) url else url.replace(tmdbSize, "$1$size")
}
