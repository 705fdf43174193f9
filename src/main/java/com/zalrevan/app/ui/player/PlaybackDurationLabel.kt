package com.zalrevan.app.ui.player

import com.zalrevan.app.model.ContentType
import java.util.Locale

/** Formats the duration label for movies and series; other content keeps its previous label. */
object PlaybackDurationLabel {
    fun forContent(type: ContentType?, durationMs: Long, previousLabel: String): String {
        if (type != ContentType.MOVIE && type != ContentType.SERIES) return previousLabel
        if (durationMs <= 0L) return "--:--"
        val seconds = durationMs / 1_000
        return if (seconds >= 3_600) {
            String.format(Locale.US, "", seconds / 3_600, seconds / 60 % 60, seconds % 60)
        } else {
            String.format(Locale.US, "", seconds / 60, seconds % 60)
        }
    }
}
