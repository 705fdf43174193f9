/*
 * Decides on the client whether a Content item may be listed, and offers helpers that inspect
 * category labels and source URLs. shouldShow runs the flag checks first, then the
 * CategoryMenuPolicy label checks, then isBlockedContent. isBlockedContent combines the
 * adult-category, 24-hour-label and YouTube checks. Labels are compared after normalize folds
 * accents, case and punctuation, so HOURS_24 only has to handle lowercase ASCII words separated by
 * single spaces.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content

import java.text.Normalizer

/**
 * Client-side visibility + blocklist.
 * Blocks adult content, 24-hour categories, and YouTube watch-page sources.
 */
object ContentVisibilityPolicy {
    fun shouldShow(content: Content): Boolean {
        if (!content.isActive || content.isAdult) return false
        if (CategoryMenuPolicy.isExplicitContentLabel(content.title)) return false
        if (CategoryMenuPolicy.isHardBlockedContentCategory(content.categoryName)) return false
        return !isBlockedContent(
            title = content.title,
            categoryName = content.categoryName,
            sourceUrl = content.directSourceUrl ?: content.videoUrl,
        )
    }

    /**
     * True when either the single category id or any id in the list is positive.
     */
    fun hasAssignedCategory(content: Content): Boolean =
        (content.categoryId ?: 0) > 0 || content.categoryIds.orEmpty().any { it > 0 }

    fun isBlockedContent(
        title: String?,
        categoryName: String?,
        sourceUrl: String?,
    ): Boolean =
        CategoryMenuPolicy.isAdultLabel(categoryName) ||
            is24HourCategoryLabel(categoryName) ||
            isBlockedYoutube24h(title, categoryName, sourceUrl)

    fun isBlockedYoutube24h(
        title: String?,
        categoryName: String?,
        sourceUrl: String?,
    ): Boolean {
        val sourceIsYoutube = isYoutubePageUrl(sourceUrl)
        val label = normalize(listOfNotNull(title, categoryName).joinToString(" "))
        val looksYoutube = "youtube" in label || "you tube" in label
        val looks24h = HOURS_24.containsMatchIn(label)
        // A YouTube page URL blocks on its own. A label needs both a YouTube mention and a 24-hour
        // marker, e.g. "YouTube 24h" but not "YouTube Clips".
        return sourceIsYoutube || (looksYoutube && looks24h)
    }

    fun isYoutube24hLabel(label: String?): Boolean {
        val normalized = normalize(label.orEmpty())
        val looksYoutube = "youtube" in normalized || "you tube" in normalized
        return looksYoutube && HOURS_24.containsMatchIn(normalized)
    }

    fun is24HourCategoryLabel(label: String?): Boolean =
        HOURS_24.containsMatchIn(normalize(label.orEmpty()))

    /**
     * Accepts only trimmed http or https URLs that are not YouTube pages; anything else yields
     * null.
     */
    fun usableDirectSource(raw: String?): String? {
        val url = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return null
        if (isYoutubePageUrl(url)) return null
        return url
    }

    fun isYoutubePageUrl(raw: String?): Boolean {
        val lower = raw?.trim()?.lowercase().orEmpty()
        if (lower.isBlank()) return false
        // Links containing googlevideo.com are never treated as YouTube pages, even if they also
        // contain a YouTube path.
        if (lower.contains("googlevideo.com")) return false
        return lower.contains("youtube.com/") ||
            lower.contains("youtu.be/") ||
            lower.contains("youtube-nocookie.com/")
    }

    /**
     * Strips diacritics after NFD decomposition, lowercases, then replaces every run of
     * non-alphanumerics with one space, e.g. "Canal 24 Horas!" becomes "canal 24 horas".
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    /**
     * Matches 24 followed by h, hs, hr, hrs, hora or horas, or 24x7 or "24 7", as a whole token
     * bounded by spaces or the string ends.
     */
    private val HOURS_24 =
        Regex("(?:^|\\s)(?:24\\s*(?:h|hs|hr|hrs|hora|horas)|24\\s*(?:x\\s*)?7)(?:\\s|$)")
}
