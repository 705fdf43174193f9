/*
 * Groups movie entries that are versions of one film (dubbed, subtitled, 4K) and merges them into
 * a single card. key derives a grouping key, either an explicit movieGroup or a legacy key built
 * from tmdbId, year and a tag-free normalized title. members gathers a card's visible versions
 * that share that key. combine merges two cards, taking the most complete metadata as primary.
 * audioLabel, is4K and audioOptions label the versions and pick which ones to offer for selection.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import java.text.Normalizer
import java.util.Locale

object MovieVersions {
    /**
     * Matches bracketed or parenthesized tags anywhere in a title, such as " [DUB]" or " (1080p)".
     */
    private val tags = Regex(
        """(?i)\s*(?:\[|\()\s*(?:dub|dublado|leg|legendado|dual(?: audio)?|4k|uhd|fhd|hd|sd|1080p|720p)\s*(?:\]|\))"""
    )
    /**
     * Matches a run of bare tags at the end of a title; "Filme Dublado 4K" loses " Dublado 4K".
     */
    private val trailing = Regex(
        """(?i)(?:\s+(?:dub|dublado|leg|legendado|dual audio|4k|uhd|fhd|hd|sd|1080p|720p))+$"""
    )
    /**
     * The lookarounds only match whole words, so "Dubai" does not count as a dub marker.
     */
    private val dub = Regex(
        """(?i)(?<![\p{L}\p{N}])(?:dub|dublad[oa]s?)(?![\p{L}\p{N}])"""
    )
    private val leg = Regex(
        """(?i)(?<![\p{L}\p{N}])(?:leg|legendad[oa]s?)(?![\p{L}\p{N}])"""
    )
    private val ultraHd = Regex("""(?i)(?<![a-z0-9])(?:4k|uhd|2160p)(?![a-z0-9])""")

    /**
     * For "Matrix [LEG] HD", the tag becomes a space, trim gives "Matrix   HD", the trailing " HD"
     * is removed, and the result is "Matrix".
     */
    fun title(raw: String): String = raw.replace(tags, " ").trim()
        .replace(trailing, "")
        .replace(Regex("""\s+"""), " ")
        .trim()

    /**
     * Strips accents through NFD and removal of combining marks, then turns each run of
     * non-alphanumerics into one space; "Coração: 2" becomes "coracao 2".
     */
    private fun normalized(raw: String): String {
        val base = Normalizer.normalize(title(raw), Normalizer.Form.NFD)
            .replace("""\p{M}+""".toRegex(), "")
            .lowercase(Locale.ROOT)
        return base.replace(Regex("""[^a-z0-9]+"""), " ").trim()
    }

    /**
     * Returns null for non-movies, show-all cards and non-positive ids, which keeps them out of
     * any group.
     */
    fun key(content: Content): String? {
        if (content.type != ContentType.MOVIE || content.isShowAllCard || content.id <= 0) return null
        val movieGroup = content.movieGroup
            ?: content.movieVersions?.firstOrNull { it.id == content.id }?.movieGroup
        // A blank movieGroup falls through to the legacy key. The legacy key needs both a positive
        // tmdbId and a positive year, for example "legacy:603:1999:matrix".
        movieGroup?.takeIf { it.isNotBlank() }?.let { return it }
        val tmdb = content.tmdbId?.takeIf { it > 0 } ?: return null
        val year = content.displayYear.takeIf { it > 0 } ?: return null
        return "legacy:$tmdb:$year:${normalized(content.title)}"
    }

    fun members(content: Content): List<Content> {
        val memberKey = key(content)
        // The card itself joins the pool without its version list, so results never contain nested
        // lists.
        val candidates = (content.movieVersions.orEmpty() + content.copy(movieVersions = null))
            .filter { it.isActive && it.type == ContentType.MOVIE && it.id > 0 && ContentVisibilityPolicy.shouldShow(it) }
        return candidates
            .filter { it.id == content.id || memberKey != null && key(it) == memberKey }
            .distinctBy { it.id }
            .map { it.copy(movieVersions = null) }
    }

    fun combine(first: Content, second: Content): Content {
        // Sorting by id first means that when two versions tie on richness, the lowest id becomes
        // primary. If no version passes the filters, first is returned unchanged.
        val versions = (members(first) + members(second))
            .distinctBy { it.id }
            .sortedBy { it.id }
        val primary = versions.maxByOrNull(::richness) ?: return first
        return primary.copy(
            categoryIds = versions.flatMap { it.categoryIds.orEmpty() + listOfNotNull(it.categoryId) }.distinct(),
            movieVersions = versions,
        )
    }

    /**
     * The weights make a poster alone (4) outrank a description plus a banner (3).
     */
    private fun richness(content: Content): Int =
        (if (!content.posterUrl.isNullOrBlank()) 4 else 0) +
            (if (!content.description.isNullOrBlank()) 2 else 0) +
            (if (!content.bannerUrl.isNullOrBlank()) 1 else 0)

    fun compactMembers(content: Content): List<Content> {
        val members = members(content)
        val selected = members.firstOrNull { it.id == content.selectedVersionId }
        // Order is the selected version, then the audio options, then the other members, capped at
        // 40 entries.
        return (listOfNotNull(selected) + audioOptions(content, content.selectedVersionId ?: content.id) + members)
            .distinctBy { it.id }
            .take(40)
            .map(::compact)
    }

    fun compact(content: Content): Content = Content(
        id = content.id,
        title = content.title.take(240),
        year = content.displayYear,
        tmdbId = content.tmdbId,
        categoryName = content.categoryName,
        containerExtension = content.containerExtension?.take(16),
        streamKind = "movie",
        movieGroup = content.movieGroup,
        audioLanguage = content.audioLanguage,
    )

    /**
     * An explicit DUB or LEG value wins. If the title names either marker, only the title is read,
     * so "Dublado e Legendado" gives null without checking the category.
     */
    fun audioLabel(content: Content): String? = content.audioLanguage
        ?.takeIf { it == "DUB" || it == "LEG" }
        ?: if (dub.containsMatchIn(content.title) || leg.containsMatchIn(content.title)) detectAudio(content.title)
        else detectAudio(content.categoryName.orEmpty())

    /**
     * Returns a label only when exactly one of the two markers is present.
     */
    private fun detectAudio(value: String): String? = when {
        dub.containsMatchIn(value) && !leg.containsMatchIn(value) -> "DUB"
        leg.containsMatchIn(value) && !dub.containsMatchIn(value) -> "LEG"
        else -> null
    }

    fun is4K(content: Content): Boolean = ultraHd.containsMatchIn(content.title) ||
        ultraHd.containsMatchIn(content.categoryName.orEmpty())

    fun label(content: Content): String = "${if (is4K(content)) "4K · " else ""}${audioLabel(content) ?: "Idioma não informado"}"

    /**
     * Putting the selected id first makes distinctBy keep it for its (audio, 4K) pair. The final
     * stable sort lists non-4K before 4K and DUB before LEG.
     */
    fun audioOptions(content: Content, selectedId: Int): List<Content> = members(content)
        .sortedWith(compareByDescending<Content> { it.id == selectedId }.thenBy { it.id })
        .filter { audioLabel(it) != null }
        .distinctBy { audioLabel(it) to is4K(it) }
        .sortedWith(compareBy<Content> { is4K(it) }.thenBy { if (audioLabel(it) == "DUB") 0 else 1 })

    /**
     * Position 0 is always valid. Otherwise the stream must be seekable and the position must be
     * below the duration, so 5000 of 5000 fails.
     */
    fun validResume(position: Long, duration: Long, seekable: Boolean): Boolean =
        position >= 0 && (position == 0L || seekable && duration > position)
}
