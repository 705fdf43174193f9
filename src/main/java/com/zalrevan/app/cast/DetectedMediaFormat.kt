/*
 * Pairs a detected media kind and optional MIME type with the evidence behind it.
 */
package com.zalrevan.app.cast

internal data class DetectedMediaFormat(
    val kind: MediaKind,
    val mimeType: String?,
    val evidence: MediaFormatEvidence,
)
