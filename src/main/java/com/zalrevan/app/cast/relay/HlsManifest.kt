/*
 * Rewrites an HLS playlist so that each resolvable reference becomes whatever register returns,
 * and leaves the other text alone.
 */
package com.zalrevan.app.cast.relay

import java.io.IOException
import okhttp3.HttpUrl

internal object HlsManifest {
    fun rewrite(
        text: String,
        base: HttpUrl,
        register: (HttpUrl) -> String
    ): String {
        // A leading byte-order mark is allowed before the required #EXTM3U header.
        if (!text.removePrefix("\uFEFF").startsWith("#EXTM3U")) throw IOException("Invalid HLS playlist")
        var references = 0
        fun registerReference(value: String): String {
            val target = base.resolve(value) ?: return value
            references += 1
            // Only resolvable references are counted, and more than 8,192 of them aborts the
            // rewrite.
            if (references > 8_192) throw IOException("Too many playlist references")
            return register(target)
        }
        return text.split('\n').joinToString("\n") { rawLine ->
            val lineBreak = if (rawLine.endsWith('\r')) "\r" else ""
            val line = rawLine.removeSuffix("\r")
            when {
                line.isBlank() -> rawLine
                // Lines that don't start with #, after whitespace or a BOM, are URIs. Tag lines
                // only have their quoted URI attributes replaced.
                !line.trimStart().startsWith('#') && !line.startsWith("\uFEFF#") ->
                    registerReference(line.trim()) + lineBreak
                else -> uriAttribute.replace(line) { match ->
                    match.groupValues[1] + registerReference(match.groupValues[2]) + match.groupValues[3]
                } + lineBreak
            }
        }
    }

    private val uriAttribute = Regex("""(?i)(\bURI\s*=\s*")([^"]*)(")""")
}
