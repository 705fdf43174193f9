/*
 * Collapses a catalog list into display entries. It first drops repeated provider records through
 * ContentDeduplicator, then groups what is left by a key, keeping the order in which keys are
 * first seen. Movies that share a MovieVersions key are merged with MovieVersions.combine. Any
 * other collision keeps the one record with the higher qualityScore. Records that match no
 * stronger key fall back to a key built from type and provider id, so they never merge with
 * anything else.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import java.text.Normalizer
import java.util.Locale

object CatalogDisplayDeduplicator {
    private val DIACRITICS = Regex("")
    private val NON_ALPHANUMERIC = Regex("")
    private val SPACES = Regex("")

    private val QUALITY_SUFFIX = Regex("")

    fun collapse(contents: List<Content>): List<Content> {
        // A list with fewer than two entries cannot hold duplicates, so it is returned unchanged.
        if (contents.size < 2) return contents
        val uniqueProviderRecords = ContentDeduplicator.deduplicate(contents)
        if (uniqueProviderRecords.size < 2) return uniqueProviderRecords

        // LinkedHashMap keeps each key at its first-seen position, so a later record that replaces
        // the stored one does not move the entry.
        val deduplicated = LinkedHashMap<String, Content>(uniqueProviderRecords.size)
        uniqueProviderRecords.forEach { content ->
            // Records sharing a key are merged into a single display entry
            val key = MovieVersions.key(content)
                ?: strongDuplicateKey(content)
                ?: "provider:${content.type.name}:${content.id}"
            val existing = deduplicated[key]
            deduplicated[key] = when {
                existing == null -> content
                // Versions are combined only when both records produce the same non-null
                // MovieVersions key; a movie that collides on some other key goes to
                // chooseWholeRecord.
                content.type == ContentType.MOVIE &&
                    (MovieVersions.key(existing))?.let { it == MovieVersions.key(content) } == true -> {
                    MovieVersions.combine(existing, content)
                }
                else -> chooseWholeRecord(existing, content)
            }
        }
        return deduplicated.values.toList()
    }

    private fun strongDuplicateKey(content: Content): String? {
        // Live channels group only by their stream URL with any fragment removed, so two channels
        // with the same title but different streams stay separate.
        if (content.type == ContentType.LIVE) {
            return normalizeMediaSource(content.directSourceUrl ?: content.videoUrl)
                ?.let { "LIVE:source:$it" }
        }

        if (content.type == ContentType.MOVIE) {
            // A movie without a version key merges only with another record that has the same
            // provider id.
            return "MOVIE:provider:${content.id}"
        }

        val title = normalizeTitle(content.title)
        if (title.isBlank()) return null
        val year = content.displayYear.takeIf { it > 0 } ?: 0

        // For other types the TMDB id wins over poster and source keys; title and year stay in the
        // key, so one id with different titles does not merge.
        content.tmdbId?.takeIf { it > 0 }?.let {
            return "${content.type.name}$it:$title:$year"
        }

        // A poster key needs a known year, otherwise the check falls through to the source key.
        normalizeAsset(content.posterUrl)?.let { poster ->
            if (year > 0) return "${content.type.name}:poster:$title:$year:$poster"
        }
        normalizeMediaSource(content.directSourceUrl ?: content.videoUrl)
            ?.let { return "${content.type.name}:source:$it" }
        return null
    }

    /**
     * Ties fall back to the later numeric addedAt, for example "1800" over "1700"; if either value
     * is missing or non-numeric, the smaller id wins.
     */
    private fun chooseWholeRecord(first: Content, second: Content): Content {
        val firstScore = qualityScore(first)
        val secondScore = qualityScore(second)
        if (secondScore > firstScore) return second
        if (firstScore > secondScore) return first

        val firstAdded = first.addedAt?.toDoubleOrNull()
        val secondAdded = second.addedAt?.toDoubleOrNull()
        if (firstAdded != null && secondAdded != null) return if (secondAdded > firstAdded) second else first
        return if (second.id < first.id) second else first
    }

    /**
     * Example: categoryId 5, three positive categoryIds, a poster and a year score 40 + 12 + 14 +
     * 8 = 74; the category count is capped at 8, adding at most 32, and a source earns 8 only
     * once.
     */
    private fun qualityScore(content: Content): Int {
        val categoryScore = content.categoryId?.takeIf { it > 0 }?.let { 40 } ?: 0
        val categories = (content.categoryIds ?: emptyList()).count { it > 0 }
        var score = categoryScore + categories.coerceAtMost(8) * 4
        if (!content.posterUrl.isNullOrBlank()) score += 14
        if (!content.description.isNullOrBlank()) score += 10
        if (content.displayYear > 0) score += 8
        if ((content.tmdbId ?: 0) > 0) score += 12
        if (!content.directSourceUrl.isNullOrBlank()) score += 8
        else if (!content.videoUrl.isNullOrBlank()) score += 8
        if (!content.rating.isNullOrBlank()) score += 3
        return score
    }

    private fun normalizeTitle(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace(DIACRITICS, "")
            .lowercase(Locale.ROOT)
            .replace(NON_ALPHANUMERIC, " ")
            .trim()
            .replace(QUALITY_SUFFIX, "")
            .replace(SPACES, " ")

    /**
     * A URL is cut at the first '#', so "a#x" becomes "a", and a value that starts with '#' yields
     * null.
     */
    private fun normalizeMediaSource(raw: String?): String? {
        val source = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return source.substringBefore('#').takeIf { it.isNotBlank() }
    }

    private fun normalizeAsset(raw: String?): String? {
        val asset = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return asset.substringBefore('#').takeIf { it.isNotBlank() }
    }
}
