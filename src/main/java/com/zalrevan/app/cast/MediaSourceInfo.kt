/*
 * Bundles a media URL and its original URL with detected kind, MIME type, evidence and response
 * details.
 */
package com.zalrevan.app.cast

internal data class MediaSourceInfo(
    val url: String,
    val mimeType: String?,
    val kind: MediaKind,
    val originalUrl: String,
    val contentLength: Long?,
    val byteRangeSupported: Boolean,
    val responseContentType: String?,
    val evidence: MediaFormatEvidence,
    val bytesInspected: Int,
)
