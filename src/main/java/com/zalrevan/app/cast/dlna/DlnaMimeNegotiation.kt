/*
 * Chooses the MIME string to announce to a DLNA renderer. For Matroska or HLS playlist aliases, it
 * reads the sink's http-get protocol info and picks an alias the sink accepts; otherwise it
 * returns the input unchanged.
 */
package com.zalrevan.app.cast.dlna

import java.util.Locale

internal object DlnaMimeNegotiation {
    private val equivalents = listOf(
        listOf("video/x-matroska", "video/x-mkv", "video/mkv", "application/x-matroska"),
        listOf(
            "application/vnd.apple.mpegurl",
            "application/x-mpegurl",
            "audio/mpegurl",
            "audio/x-mpegurl",
            "application/mpegurl",
        ),
    )

    fun choose(mimeType: String, sinkProtocolInfo: String?): String {
        val original = normalize(mimeType) ?: return mimeType
        val family = equivalents.firstOrNull { original in it } ?: return mimeType
        if (sinkProtocolInfo.isNullOrBlank() || sinkProtocolInfo.length > 262_144) return mimeType

        // Each entry is "protocol:network:contentFormat:additionalInfo"
        val sinkTypes = sinkProtocolInfo.split(',').mapNotNull { item ->
            val parts = item.trim().split(':', limit = 4)
            // Only http-get entries count: "http-get:*:video/x-mkv:*" contributes "video/x-mkv",
            // while "rtsp-rtp-udp:*:video/mkv:*" is ignored.
            if (parts.size == 4 && parts[0].trim().equals("http-get", ignoreCase = true)) normalize(parts[2])
            else null
        }.toSet()
        return when {
            // An exact match keeps the caller's original string, parameters included; otherwise
            // the family's list order sets the preference.
            original in sinkTypes -> mimeType
            else -> family.firstOrNull { it in sinkTypes } ?: mimeType
        }
    }

    private fun normalize(value: String): String? {
        val mime = value.substringBefore(';').trim().lowercase(Locale.US)
        return mime.takeIf { Regex("[a-z0-9.+-]+/[a-z0-9.+-]+").matches(it) }
    }
}
