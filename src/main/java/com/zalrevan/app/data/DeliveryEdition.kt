/*
 * Decides, from an edition's own fields, whether it has a display label and whether its media link
 * may be played.
 */
package com.zalrevan.app.data

import java.net.URI

data class DeliveryEdition(
    val key: String = "",
    val language: String = "",
    val quality: Int = 0,
    val label: String = "",
    val url: String? = null,
    val format: String? = null,
) {
    /**
     * Returns null unless the quality is 720, 1080 or 2160, the language is one of the three
     * listed, and the key matches. For example, "Dual áudio" at 2160 with key "dub:2160" gives
     * "Dual áudio · 4K".
     */
    fun displayLabel(): String? {
        if (quality !in setOf(720, 1080, 2160) ||
            language !in setOf("Dublado", "Dual áudio", "Legendado")
        ) return null
        // The key must agree with the language/quality pair it claims to describe.
        val audio = if (language == "Legendado") "leg" else "dub"
        if (key != "$audio:$quality") return null
        val resolution = if (quality == 2160) "4K" else "${quality}p"
        return "$language · $resolution"
    }

    /**
     * Requires a label and a fixed https host with no port, user info or query-less path. The
     * format must be mp4 or m3u8. A null url, a null format or a parse error gives false.
     */
    fun playable(): Boolean =
        displayLabel() != null && runCatching {
            val source = URI(url.orEmpty())
            val path = source.path.orEmpty()
            source.scheme == "https" &&
                source.host == "media.example" &&
                source.port == -1 &&
                source.userInfo == null &&
                path.startsWith("/zalrevan-api/edition-playback/media-protected/") &&
                source.rawQuery?.contains("ticket=") == true &&
                format in setOf("mp4", "m3u8")
        }.getOrDefault(false)
}
