/*
 * Container or document kinds that MediaFormat's detection and MIME mapping return.
 */
package com.zalrevan.app.cast

internal enum class MediaKind {
    MP4,
    MATROSKA,
    WEBM,
    MPEG_TS,
    HLS,
    DASH,
    OTHER,
    UNKNOWN,
    HTML,
    JSON,
}
