/*
 * Builds Portuguese now/next EPG lines from a Content item, formatting times as HH:mm and dropping
 * the time part or the whole line when titles or times are missing.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LiveEpgPresentation {
    fun nowLine(content: Content): String {
        val title = content.epgNowTitle?.trim()?.takeIf(String::isNotBlank)
            ?: return "Programação indisponível"
        // If either time is missing, range is null and only the title follows "Agora".
        val range = timeRange(content.epgNowStartMs, content.epgNowEndMs)
        return if (range != null) {
            "Agora • $range • $title"
        } else {
            "Agora • $title"
        }
    }

    fun nextLine(content: Content): String? {
        val title = content.epgNextTitle?.trim()?.takeIf(String::isNotBlank) ?: return null
        val start = time(content.epgNextStartMs)
        return if (start != null) "A seguir $start • $title" else "A seguir • $title"
    }

    private fun timeRange(startMs: Long?, endMs: Long?): String? {
        val start = time(startMs) ?: return null
        val end = time(endMs) ?: return null
        return "$start–$end"
    }

    private fun time(epochMs: Long?): String? {
        // Null, zero and negative timestamps all count as absent.
        if (epochMs == null || epochMs <= 0L) return null
        // A fresh formatter per call keeps no shared state; it formats in the device's default
        // time zone.
        val formatter = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
        return formatter.format(Date(epochMs))
    }
}
