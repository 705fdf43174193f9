/*
 * Collapses a list of Content items into one entry per type-and-id key, keeping the order in which
 * keys first appear. Each repeat goes to mergeSameProviderItem, which either rejects the pair
 * (differing titles or TMDB ids) or builds one item. That item is based on whichever record
 * metadataScore rates richer, with gaps filled from the other record. Field-level helpers decide
 * each value: nonBlankOr for strings, mergeGenres and the category set for unions, and
 * newerTimestamp for addedAt. Inputs under two items come back as the same list instance;
 * otherwise a new list is returned.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content

object ContentDeduplicator {
    /**
     * Merges duplicates only: same provider id + same content type, with matching
     * titles and no conflicting TMDB id. Different media kinds (especially VOD and
     * Series) stay separate even when their ids match.
     */
    fun deduplicate(contents: List<Content>): List<Content> {
        // Empty and single-item lists cannot hold duplicates, so the original list is returned as
        // is.
        if (contents.size < 2) return contents

        // LinkedHashMap keeps the slot of the first item with each key, so the output order
        // follows first appearance even when later items replace or merge into it.
        val index = LinkedHashMap<String, Content>(contents.size)
        contents.forEach { incoming ->
            val key = "${incoming.type.name}:${incoming.id}"
            val existing = index[key]
            index[key] =
                if (existing == null) {
                    incoming
                } else {
                    // When the pair is rejected, the incoming item replaces the stored one. Of two
                    // conflicting items only the later survives at that key, in the earlier item's
                    // position.
                    mergeSameProviderItem(existing, incoming) ?: incoming
                }
        }
        return index.values.toList()
    }

    private fun mergeSameProviderItem(
        first: Content,
        second: Content,
    ): Content? {
        // Titles are compared trimmed and case-insensitively, so " Matrix" and "matrix " count as
        // the same.
        val titlesDiffer = !first.title.trim().equals(second.title.trim(), ignoreCase = true)
        // A missing TMDB id on either side is not a conflict; only two different non-null ids
        // block the merge.
        val tmdbConflict =
            first.tmdbId != null &&
                second.tmdbId != null &&
                first.tmdbId != second.tmdbId
        if (titlesDiffer || tmdbConflict) {
            return null
        }

        // Category ids from both items are unioned in this order: first.categoryId,
        // first.categoryIds, second.categoryId, second.categoryIds. Zero and negative ids are
        // dropped. For example, first 5/[5,7] and second 0/[7,9] give {5,7,9}, so categoryId
        // becomes 5.
        val categoryIds = linkedSetOf<Int>()
        first.categoryId?.takeIf { it > 0 }?.let(categoryIds::add)
        first.categoryIds.orEmpty().filter { it > 0 }.forEach(categoryIds::add)
        second.categoryId?.takeIf { it > 0 }?.let(categoryIds::add)
        second.categoryIds.orEmpty().filter { it > 0 }.forEach(categoryIds::add)

        // On a tie the first item wins, so with equal scores the earlier-seen record supplies the
        // base fields.
        val preferred = if (metadataScore(second) > metadataScore(first)) second else first
        // The reference comparison picks whichever item was not chosen as preferred, even when the
        // two are equal by value.
        val fallback = if (preferred === first) second else first
        // Movie versions from both sides are joined, keeping the first entry for each repeated id;
        // an empty result becomes null.
        val versions =
            (first.movieVersions.orEmpty() + second.movieVersions.orEmpty())
                .distinctBy { it.id }
                .takeIf { it.isNotEmpty() }

        // Copying preferred keeps its id, type, title and every unlisted field. Each listed field
        // takes preferred's value when present (non-blank for strings) and otherwise fallback's.
        // The exceptions are the unions and OR-ed flags, which combine both items whichever is
        // preferred.
        return preferred.copy(
            description = nonBlankOr(preferred.description, fallback.description),
            posterUrl = nonBlankOr(preferred.posterUrl, fallback.posterUrl),
            bannerUrl = nonBlankOr(preferred.bannerUrl, fallback.bannerUrl),
            year = preferred.year ?: fallback.year,
            yearStart = preferred.yearStart ?: fallback.yearStart,
            rating = nonBlankOr(preferred.rating, fallback.rating),
            videoUrl = nonBlankOr(preferred.videoUrl, fallback.videoUrl),
            directSourceUrl = nonBlankOr(preferred.directSourceUrl, fallback.directSourceUrl),
            categoryName = nonBlankOr(preferred.categoryName, fallback.categoryName),
            categoryId = categoryIds.firstOrNull(),
            categoryIds = categoryIds.toList().takeIf { it.isNotEmpty() },
            bouquetId = preferred.bouquetId ?: fallback.bouquetId,
            episodesCount = preferred.episodesCount ?: fallback.episodesCount,
            containerExtension = nonBlankOr(preferred.containerExtension, fallback.containerExtension),
            genres = mergeGenres(first.genres, second.genres),
            duration = nonBlankOr(preferred.duration, fallback.duration),
            tmdbId = preferred.tmdbId ?: fallback.tmdbId,
            addedAt = newerTimestamp(first.addedAt, second.addedAt),
            isActive = first.isActive || second.isActive,
            isAdult = first.isAdult || second.isAdult,
            streamKind = nonBlankOr(preferred.streamKind, fallback.streamKind),
            movieVersions = versions,
            epgNowTitle = nonBlankOr(preferred.epgNowTitle, fallback.epgNowTitle),
            epgNextTitle = nonBlankOr(preferred.epgNextTitle, fallback.epgNextTitle),
            epgNowStartMs = preferred.epgNowStartMs ?: fallback.epgNowStartMs,
            epgNowEndMs = preferred.epgNowEndMs ?: fallback.epgNowEndMs,
            epgNextStartMs = preferred.epgNextStartMs ?: fallback.epgNextStartMs,
            epgNextEndMs = preferred.epgNextEndMs ?: fallback.epgNextEndMs,
            epgMapped = preferred.epgMapped || fallback.epgMapped,
            epgMatchType = nonBlankOr(preferred.epgMatchType, fallback.epgMatchType),
            epgLogo = nonBlankOr(preferred.epgLogo, fallback.epgLogo),
        )
    }

    /**
     * Counts how many of nine metadata fields are present, ignoring blank strings and non-positive
     * display years. The result ranges from 0 to 9 and only its comparison matters.
     */
    private fun metadataScore(content: Content): Int =
        listOf(
            content.title.takeIf { it.isNotBlank() },
            content.description?.takeIf { it.isNotBlank() },
            content.posterUrl?.takeIf { it.isNotBlank() },
            content.bannerUrl?.takeIf { it.isNotBlank() },
            content.categoryName?.takeIf { it.isNotBlank() },
            content.rating?.takeIf { it.isNotBlank() },
            content.duration?.takeIf { it.isNotBlank() },
            content.tmdbId,
            content.displayYear?.takeIf { it > 0 },
        ).count { it != null }

    /**
     * Takes the union of both genre lists in first-then-second order, skipping blank entries.
     * Exact string match decides duplicates, so "Drama" and "drama" both remain. The result is
     * null when nothing is left.
     */
    private fun mergeGenres(
        first: List<String>?,
        second: List<String>?,
    ): List<String>? =
        linkedSetOf<String>()
            .apply {
                first.orEmpty().forEach { value -> if (value.isNotBlank()) add(value) }
                second.orEmpty().forEach { value -> if (value.isNotBlank()) add(value) }
            }.toList()
            .takeIf { it.isNotEmpty() }

    /**
     * When both values parse as numbers, the larger one wins, e.g. "1700" vs "1800" returns
     * "1800"; on a tie first is returned.
     */
    private fun newerTimestamp(
        first: String?,
        second: String?,
    ): String? {
        val firstNumber = first?.trim()?.toDoubleOrNull()
        val secondNumber = second?.trim()?.toDoubleOrNull()
        return when {
            firstNumber != null && secondNumber != null ->
                if (secondNumber > firstNumber) second else first
            // If either value is not numeric, second is taken unless it is null or blank, so a
            // non-numeric second beats a numeric first.
            second.isNullOrBlank() -> first
            else -> second
        }
    }

    /**
     * Returns value if it has visible text, else fallback if it does, else null; blank strings
     * never come through.
     */
    private fun nonBlankOr(
        value: String?,
        fallback: String?,
    ): String? = value?.takeIf { it.isNotBlank() } ?: fallback?.takeIf { it.isNotBlank() }
}
