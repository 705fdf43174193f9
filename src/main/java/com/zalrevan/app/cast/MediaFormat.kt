/*
 * Works out the container or document kind of a media response from its first bytes, its
 * Content-Type header and its URL. detect tries byte signatures first (ISO BMFF ftyp boxes, EBML
 * DocType, MPEG-TS sync bytes), then sniffs the decoded text for HLS, DASH, HTML or JSON, then the
 * header, and finally mimeFromUrl. Each result is tagged with the source that decided it. The
 * helpers are stateless functions over the given array, and the object holds only constant tables.
 */
package com.zalrevan.app.cast

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Suppress("TooManyFunctions")
internal object MediaFormat {
    const val MAX_PREFIX_BYTES = 4_096

    /**
     * Returns null when the URL does not parse or when neither the path nor the query names a
     * known extension.
     */
    fun mimeFromUrl(url: String): String? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        val path = httpUrl.encodedPath.lowercase()
        val fileName = path.substringAfterLast('/')
        // Only the last path segment counts, so "/v/Movie.MP4" yields "mp4", and a segment without
        // a dot yields an empty string, which maps to nothing.
        val extension = fileName.substringAfterLast('.', "")
        mimeForExtension(extension)?.let { return it }

        // Parameters are tried in list order and the first known one wins, e.g. "?format=.M3U8"
        // becomes "m3u8" and then the HLS type.
        for (name in SOURCE_QUERY_PARAMETERS) {
            val normalized = httpUrl.queryParameter(name)
                ?.trim()
                ?.lowercase()
                ?.removePrefix(".")
                ?: continue
            mimeForExtension(normalized)?.let { return it }
        }
        return null
    }

    /**
     * The order of checks sets precedence: content evidence always beats the header, and the
     * header always beats the URL.
     */
    fun detect(
        bytes: ByteArray,
        responseContentType: String?,
        url: String,
    ): DetectedMediaFormat {
        val prefix = if (bytes.size > MAX_PREFIX_BYTES) bytes.copyOf(MAX_PREFIX_BYTES) else bytes
        binaryFormat(prefix)?.let { (kind, mime) ->
            return DetectedMediaFormat(
                kind = kind,
                mimeType = mime,
                evidence = MediaFormatEvidence.MAGIC,
            )
        }

        val text = textPrefix(prefix)
        val root = xmlRootPrefix(text)
        // A bare "#EXTM3U" is not enough; some line must start with an #EXT-X- tag, so a plain M3U
        // list of links falls through.
        if (text.startsWith("#EXTM3U") && text.contains(Regex("(?m)^#EXT-X-[A-Z0-9-]+(?::|$)"))) {
            return DetectedMediaFormat(MediaKind.HLS, "application/vnd.apple.mpegurl", MediaFormatEvidence.MAGIC)
        }
        // Matches an MPD root with or without a namespace prefix, e.g. "<dash:MPD
        // xmlns:dash=...>", once declarations and comments are skipped.
        if (root.contains(Regex("^<(?:[A-Za-z_][A-Za-z0-9_.-]*:)?MPD(?:\\s|/?>)"))) {
            return DetectedMediaFormat(MediaKind.DASH, "application/dash+xml", MediaFormatEvidence.MAGIC)
        }
        if (root.contains(Regex("^(?:<!doctype\\s+html\\b|<html\\b|<head\\b|<body\\b)", RegexOption.IGNORE_CASE))) {
            return DetectedMediaFormat(MediaKind.HTML, "text/html", MediaFormatEvidence.MAGIC)
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            return DetectedMediaFormat(MediaKind.JSON, "application/json", MediaFormatEvidence.MAGIC)
        }

        // formatFromMime leaves evidence unset, so each fallback records where its MIME type came
        // from.
        formatFromMime(responseContentType)?.let {
            return it.copy(evidence = MediaFormatEvidence.HTTP_CONTENT_TYPE)
        }
        formatFromMime(mimeFromUrl(url))?.let {
            return it.copy(evidence = MediaFormatEvidence.URL)
        }
        return DetectedMediaFormat(MediaKind.UNKNOWN, null, MediaFormatEvidence.UNKNOWN)
    }

    fun normalizeMime(value: String?): String? {
        return value
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")) }
    }

    private fun formatFromMime(value: String?): DetectedMediaFormat? {
        val mime = normalizeMime(value)
            ?.let { (LEGACY_MIMES[it] ?: it) }
            ?: return null
        val kind = when (mime) {
            "video/mp4", "video/x-m4v" -> MediaKind.MP4
            "video/x-matroska" -> MediaKind.MATROSKA
            "video/webm" -> MediaKind.WEBM
            "video/mp2t", "video/vnd.dlna.mpeg-tts" -> MediaKind.MPEG_TS
            "application/vnd.apple.mpegurl" -> MediaKind.HLS
            "application/dash+xml" -> MediaKind.DASH
            "application/json", "text/json" -> MediaKind.JSON
            "text/html", "application/xhtml+xml" -> MediaKind.HTML
            else -> when {
                mime.endsWith("+json") -> MediaKind.JSON
                // Audio or video types without a dedicated kind, such as "video/quicktime", become
                // OTHER and keep their MIME type; any other type gives null so the next fallback
                // is tried.
                mime.startsWith("video/") || mime.startsWith("audio/") -> MediaKind.OTHER
                else -> return null
            }
        }
        return DetectedMediaFormat(kind, mime, MediaFormatEvidence.UNKNOWN)
    }

    private fun mimeForExtension(extension: String): String? = when (extension) {
        "m3u8", "hls" -> "application/vnd.apple.mpegurl"
        "mpd", "dash" -> "application/dash+xml"
        "ts", "mts", "m2ts", "mpegts" -> "video/mp2t"
        "mp4", "m4v", "f4v" -> "video/mp4"
        "mkv", "matroska" -> "video/x-matroska"
        "mov", "qt" -> "video/quicktime"
        "webm" -> "video/webm"
        "ogv", "ogg" -> "video/ogg"
        "avi" -> "video/x-msvideo"
        "flv" -> "video/x-flv"
        "wmv", "asf" -> "video/x-ms-asf"
        "mpg", "mpeg", "vob" -> "video/mpeg"
        "3gp", "3gpp" -> "video/3gpp"
        else -> null
    }

    private fun binaryFormat(bytes: ByteArray): Pair<MediaKind, String>? {
        var offset = 0
        // Walks at most four box headers, each a big-endian 32-bit size and a four-character type;
        // only free, skip and wide boxes are stepped over, so ftyp must come first or after those.
        repeat(4) {
            if (offset + 12 <= bytes.size) {
                val atomSize = uint32(bytes, offset)
                val type = ascii(bytes, offset + 4, 4)
                if (type == "ftyp") {
                    val brand = ascii(bytes, offset + 8, 4)
                    // The brand decides the result: QuickTime and iTunes audio brands give OTHER,
                    // image brands give null, and every other brand is treated as MP4.
                    return when (brand) {
                        "qt  " -> MediaKind.OTHER to "video/quicktime"
                        "M4A ", "M4B ", "M4P " -> MediaKind.OTHER to "audio/mp4"
                        // Returning null here ends binaryFormat at once, so an image file never
                        // reaches the EBML or transport stream checks.
                        BLOCKED_HEIC_BRAND, BLOCKED_AVIF_BRAND,
                        "heix", "hevc", "hevx",
                        "mif1", "msf1", "avis" -> null
                        else -> MediaKind.MP4 to "video/mp4"
                    }
                }
                // The size must cover at least the 8-byte header and fit in the remaining bytes;
                // otherwise the offset stays where it is.
                if (type in small("free", "skip", "wide") && atomSize >= 8 && atomSize <= bytes.size - offset) {
                    offset += atomSize.toInt()
                }
            }
        }

        if (bytes.size >= 8 && uint32(bytes, 0) == 0x1A45_DFA3L) {
            when (ebmlDocType(bytes)) {
                "webm" -> return MediaKind.WEBM to "video/webm"
                "matroska" -> return MediaKind.MATROSKA to "video/x-matroska"
            }
        }

        // Three sync bytes one packet apart at any offset within the first packet mark a transport stream.
        for (packetSize in intArrayOf(188, 192, 204)) {
            for (index in 0 until minOf(packetSize, bytes.size)) {
                // All three bytes must exist; with 400 bytes and 188-byte packets only indexes 0
                // to 23 are tried.
                if (index + packetSize * 2 >= bytes.size) break
                if (
                    bytes[index].toInt() and 0xFF == 0x47 &&
                    bytes[index + packetSize].toInt() and 0xFF == 0x47 &&
                    bytes[index + packetSize * 2].toInt() and 0xFF == 0x47
                ) {
                    return MediaKind.MPEG_TS to "video/mp2t"
                }
            }
        }
        return null
    }

    private fun ebmlDocType(bytes: ByteArray): String? {
        val header = vint(bytes, 4, keepMarker = false) ?: return null
        // The header ID fills bytes 0 to 3, so its size starts at offset 4; a size byte 0x9F has
        // length 1 and value 31, putting children at 5 up to 36.
        val segmentStart = 4L + header.length
        // Clamping to the array length lets a header that runs past the prefix be scanned as far
        // as the bytes go.
        val segmentEnd = minOf(bytes.size.toLong(), segmentStart + header.value).toInt()
        var cursor = segmentStart.toInt()
        while (cursor < segmentEnd) {
            val id = vint(bytes, cursor, keepMarker = true) ?: return null
            cursor += id.length
            val size = vint(bytes, cursor, keepMarker = false) ?: return null
            cursor += size.length
            // Element sizes must stay inside the header bounds, which never exceed `bytes.size`.
            if (size.value < 0 || size.value > segmentEnd - cursor) return null
            when (id.value) {
                EBML_DOC_TYPE_ID -> return ascii(bytes, cursor, size.value.toInt()).lowercase()
            }
            cursor += size.value.toInt()
        }
        return null
    }

    private fun vint(bytes: ByteArray, offset: Int, keepMarker: Boolean): Vint? {
        if (offset !in bytes.indices) return null
        val first = bytes[offset].toInt() and 0xFF
        var marker = 0x80
        var length = 1
        while (length <= 8 && first and marker == 0) {
            marker = marker shr 1
            length++
        }
        if (length > 8 || offset + length > bytes.size) return null
        // Element IDs keep their marker bit and are limited to four bytes; sizes may use all eight.
        if (keepMarker && length > 4) return null
        // IDs keep the marker so they compare against raw constants: bytes 0x42 0x82 give 0x4282,
        // while sizes drop it, so 0x81 gives 1.
        var value = if (keepMarker) first.toLong() else (first and (marker - 1)).toLong()
        for (index in 1 until length) {
            value = (value shl 8) or (bytes[offset + index].toLong() and 0xFF)
        }
        return Vint(value, length)
    }

    private fun textPrefix(bytes: ByteArray): String {
        return bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF").trimStart()
    }

    private fun xmlRootPrefix(text: String): String {
        // Skips up to eight leading XML declarations, processing instructions or comments.
        var value = text
        repeat(8) {
            when {
                // A declaration or comment without its closing marker leaves an empty string, so
                // no root element is matched after it.
                value.startsWith("<?") -> value = value.substringAfter("?>", "").trimStart()
                value.startsWith("<!--") -> value = value.substringAfter("-->", "").trimStart()
                else -> return@repeat
            }
        }
        return value
    }

    private fun ascii(bytes: ByteArray, offset: Int, length: Int): String {
        return String(bytes, offset, length, Charsets.US_ASCII)
    }

    private fun small(vararg values: String): Set<String> = values.toSet()

    /**
     * Assembles the value in a Long so sizes of 0x80000000 and above stay positive; callers must
     * ensure four bytes exist.
     */
    private fun uint32(bytes: ByteArray, offset: Int): Long {
        var result = 0L
        for (index in 0..3) {
            result = (result shl 8) or (bytes[offset + index].toLong() and 0xFF)
        }
        return result
    }

    private data class Vint(val value: Long, val length: Int)

    private val SOURCE_QUERY_PARAMETERS = listOf(
        "format",
        "extension",
        "ext",
        "output",
        "container",
        "type",
    )

    /**
     * ftyp brands that make binaryFormat return null rather than a video type.
     */
    private const val BLOCKED_HEIC_BRAND = "heic"
    private const val BLOCKED_AVIF_BRAND = "avif"

    private const val EBML_DOC_TYPE_ID = 0x4282L

    private val LEGACY_MIMES = mapOf(
        "audio/mpegurl" to "application/vnd.apple.mpegurl",
        "audio/x-mpegurl" to "application/vnd.apple.mpegurl",
        "application/mpegurl" to "application/vnd.apple.mpegurl",
        "application/x-mpegurl" to "application/vnd.apple.mpegurl",
        "application/x-matroska" to "video/x-matroska",
        "video/x-mkv" to "video/x-matroska",
    )
}
