/*
 * Returns no badge for movies, live channels and show-all cards. Dubbed and subtitled patterns are
 * checked against the title first, and against the category name only when the title matches
 * neither. The description maps the badge to a short text suffix.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

/**
 * Derives a dubbed/subtitled badge from the title or, failing that, the category name.
 */
object CatalogLanguageBadge {
    private val dubbed = Regex("")
    private val subtitled = Regex("")

    fun label(content: Content): String? {
        if (content.type == ContentType.MOVIE || content.isShowAllCard || content.type == ContentType.LIVE) return null
        val titleDub = dubbed.containsMatchIn(content.title)
        val titleSub = subtitled.containsMatchIn(content.title)
        // A title that matches both patterns returns null here without checking the category.
        if (titleDub || titleSub) return uniqueLabel(titleDub, titleSub)

        val category = content.categoryName.orEmpty()
        return uniqueLabel(dubbed.containsMatchIn(category), subtitled.containsMatchIn(category))
    }

    fun description(content: Content): String = when (label(content)) {
        "" -> ", dublado"
        "" -> ", legendado"
        else -> ""
    }

    /**
     * A label is produced only when exactly one flag is set; both or neither give null.
     */
    private fun uniqueLabel(dub: Boolean, leg: Boolean): String? = when {
        dub && !leg -> ""
        leg && !dub -> ""
        else -> null
    }
}
