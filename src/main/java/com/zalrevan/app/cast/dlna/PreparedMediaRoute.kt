/*
 * Pairs a media URL and MIME type with cleanup that runs on every close.
 */
package com.zalrevan.app.cast.dlna

import java.io.Closeable

class PreparedMediaRoute(
    val url: String,
    val mimeType: String,
    private val cleanup: () -> Unit = {}
) : Closeable {
    override fun close() = cleanup()
}
