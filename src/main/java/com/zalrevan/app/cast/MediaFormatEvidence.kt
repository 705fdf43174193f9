/*
 * Names the source that decided a detected media format.
 */
package com.zalrevan.app.cast

internal enum class MediaFormatEvidence {
    MAGIC,
    HTTP_CONTENT_TYPE,
    URL,
    UNKNOWN,
}
