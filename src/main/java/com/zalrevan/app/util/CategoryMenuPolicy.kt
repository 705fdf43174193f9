/*
 * Decides which categories are exposed; the drawer and the home screen share the same rule. A
 * category is hidden if it is inactive, has a non-positive id, is flagged adult, or has a blocked
 * name. Names are normalized first, then checked in turn against 24-hour labels from
 * ContentVisibilityPolicy, exact names for all types, adult tokens, phrases and age markers, and
 * exact names for their type.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.ContentType
import java.text.Normalizer
import java.util.Locale

object CategoryMenuPolicy {
    private val hiddenExactNamesByType: Map<String, Set<String>> = mapOf(
    )

    private val hiddenExactNamesAllTypes = setOf(
        "cinema",
        "lionsgate",
        "lions gate",
    )

    private val adultTokens = setOf(
        "adult", "adults", "adulto", "adultos", "adulta", "adultas",
        "xxx", "porn", "porno", "pornografia", "pornografico", "pornografica",
        "erotic", "erotico", "erotica", "eroticos", "eroticas",
        "hentai", "onlyfans", "playboy", "", "sexo", "sexos",
        "sensual", "hot", "sexy", "prive", "private", "redlight",
        "brazzers", "penthouse", "hustler", "xvideos", "", "xhamster"
    )

    private val ADULT_PHRASES = setOf(
        "belas da semana",
    )

    private val EXPLICIT_TITLE_TOKENS = setOf(
        "xxx", "porn", "porno", "pornografia", "pornografico", "pornografica",
        "erotic", "erotico", "erotica", "hentai", "onlyfans", "playboy"
    )

    /**
     * The marker must stand between whitespace or the string ends, so "top 18+ hits" matches but
     * "a18+" does not.
     */
    private val ADULT_AGE_MARKER = Regex("(?:^|\\s)(?:18\\+|\\+18|18 anos)(?:\\s|$)")

    fun shouldShowInDrawer(category: Category): Boolean = shouldExposeCategory(category)

    fun shouldShowOnHome(category: Category): Boolean = shouldExposeCategory(category)

    fun shouldExposeCategory(category: Category): Boolean {
        if (!category.isActive || category.id <= 0 || category.isAdult) return false
        return !isBlockedCategoryName(category.name, category.type)
    }

    fun isBlockedCategoryName(name: String?, type: String?): Boolean {
        val displayName = normalizeDisplayName(name ?: "")
        // Blank or null names are never blocked here, so only the other category checks can hide
        // them.
        if (displayName.isBlank()) return false

        val categoryType = normalizeType(type)
        // The 24-hour checks receive the raw name, not the normalized one.
        if (ContentVisibilityPolicy.isYoutube24hLabel(name)) return true
        if (ContentVisibilityPolicy.is24HourCategoryLabel(name)) return true
        if (displayName in hiddenExactNamesAllTypes) return true

        if (isAdultLabel(displayName)) return true

        // The per-type lookup uses the key from normalizeType; a type with no entry gives an empty
        // set.
        return displayName in hiddenExactNamesByType[categoryType].orEmpty()
    }

    /**
     * Converts the enum into the keys that normalizeType produces, then reuses the string
     * overload.
     */
    fun isBlockedCategoryName(name: String?, contentType: ContentType): Boolean {
        val type = when (contentType) {
            ContentType.MOVIE -> ""
            ContentType.SERIES -> "series"
            ContentType.LIVE -> "live"
        }
        return isBlockedCategoryName(name, type)
    }

    /**
     * A narrower check than isBlockedCategoryName: only "cinema" or an adult label, with no
     * 24-hour or per-type rules.
     */
    fun isHardBlockedContentCategory(name: String?): Boolean {
        val displayName = normalizeDisplayName(name ?: "")
        if (displayName.isBlank()) return false
        return displayName == "cinema" || isAdultLabel(displayName)
    }

    /**
     * Uses a smaller token set than isAdultLabel and no phrase list, so labels such as "sexy" or
     * "hot" do not count as explicit here.
     */
    fun isExplicitContentLabel(label: String?): Boolean {
        val normalized = normalizeDisplayName(label ?: "")
        if (normalized.isBlank()) return false

        val tokens = normalized.split(*charArrayOf()).filter { it.isNotBlank() }
        if (tokens.any { it in EXPLICIT_TITLE_TOKENS }) return true

        return ADULT_AGE_MARKER.containsMatchIn(normalized)
    }

    fun isAdultLabel(label: String?): Boolean {
        val normalized = normalizeDisplayName(label ?: "")
        if (normalized.isBlank()) return false

        val tokens = normalized.split(*charArrayOf()).filter { it.isNotBlank() }
        if (tokens.any { it in adultTokens }) return true

        // Phrases match as substrings anywhere in the normalized name.
        if (ADULT_PHRASES.any { normalized.contains(it) }) return true

        return ADULT_AGE_MARKER.containsMatchIn(normalized)
    }

    /**
     * The anchored prefix regex removes at most one leading prefix, and does so before accents are
     * folded, so "FILMES | Ação" loses "FILMES | ".
     */
    internal fun normalizeDisplayName(rawName: String): String {
        val withoutProviderPrefix = rawName.trim()
            .replace(Regex("^(FILMES?|MOVIES?|S[ÉE]RIES?|SERIES?|CANAIS?|CHANNELS?)\\s*[|:–—-]\\s*", RegexOption.IGNORE_CASE), "")
        return Normalizer.normalize(withoutProviderPrefix, Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
            .trim()
            .replace(Regex(""), " ")
    }

    /**
     * Unknown types pass through lowercased, and a null type becomes an empty string.
     */
    internal fun normalizeType(type: String?): String {
        return when (type?.lowercase(Locale.ROOT)) {
            "movie", "movies", "filme", "filmes", "vod" -> ""
            "series", "série", "séries", "serie" -> "series"
            "live", "stream", "streams" -> "live"
            else -> type?.lowercase(Locale.ROOT).orEmpty()
        }
    }
}
