/*
 * Matches content against search terms and fills in missing movie backdrops. Search builds one
 * normalized text from title, category, genres, the first 600 description characters and both EPG
 * titles. Each term must then match by substring, by token prefix in either direction, or within a
 * small edit distance. Backdrop enrichment checks a shared LRU cache and a miss record before
 * fetching VOD info, then caches hits and records misses.
 */
package com.zalrevan.app.data

import android.util.LruCache
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.PerformanceTrace
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Top-level, so all repository instances share it; keyed by content id and holds up to 64 backdrop
 * URLs.
 */
private val movieBackdropCache = LruCache<Int, String>(64)
private val SEARCH_COMBINING_MARKS = Regex("\\p{M}+")
private val SEARCH_NON_ALPHANUMERIC = Regex("[^a-z0-9]+")
private val SEARCH_TECHNICAL_TITLE_TOKENS = Regex("\\b(?:4k|uhd|fhd|full\\s*hd|hd|hdr|1080p|720p|480p|dublado|legendado|dual\\s*audio|multi\\s*audio|bluray|blu\\s*ray|web\\s*rip|webrip)\\b")
private val SEARCH_MULTIPLE_SPACES = Regex("\\s+")

class ContentRepository {

    // Terms are compared as given against normalized text, so they only match if normalized the
    // same way; an empty term list matches everything.
    internal fun searchTextMatches(content: Content, terms: List<String>): Boolean {
        val normalized = normalizeForSearch(
            content.title
                + ' ' + content.categoryName.orEmpty()
                + content.genres.orEmpty().joinToString(separator = "") { " $it" }
                + ' ' + content.description.orEmpty().take(600)
                + ' ' + content.epgNowTitle.orEmpty()
                + ' ' + content.epgNextTitle.orEmpty()
        )
        val tokens = normalized.split(' ').filter { it.isNotBlank() }

        return terms.all { term ->
            normalized.contains(term) ||
                tokens.any { token ->
                    token.startsWith(term) ||
                        (term.startsWith(token) && token.length >= 3)
                } ||
                fuzzySearchToken(tokens, term)
        }
    }

    private fun fuzzySearchToken(tokens: List<String>, term: String): Boolean {
        // Terms of 4 to 7 characters allow 1 edit and terms of 8 or more allow 2, so "matirx"
        // against "matrix" (distance 2, length 6) does not match.
        if (term.length < 4) return false
        val maxDistance = if (term.length >= 8) 2 else 1
        return tokens.any { token ->
            abs(token.length - term.length) <= maxDistance &&
                boundedSearchDistance(token, term, maxDistance) <= maxDistance
        }
    }

    // Edit distance that stops early with limit + 1 once a whole row exceeds the limit.
    private fun boundedSearchDistance(left: String, right: String, limit: Int): Int {
        if (left == right) return 0
        if (abs(left.length - right.length) > limit) return limit + 1

        // Row zero holds distances from the empty prefix of left, 0 through right.length.
        var previous = IntArray(right.length + 1) { it }
        var current = IntArray(right.length + 1)
        left.forEachIndexed { leftIndex, leftChar ->
            current[0] = leftIndex + 1
            var rowMinimum = current[0]
            right.forEachIndexed { rightIndex, rightChar ->
                val substitutionCost = if (leftChar == rightChar) 0 else 1
                current[rightIndex + 1] = minOf(
                    previous[rightIndex + 1] + 1,
                    current[rightIndex] + 1,
                    previous[rightIndex] + substitutionCost
                )
                rowMinimum = minOf(rowMinimum, current[rightIndex + 1])
            }
            // Cells in later rows are never smaller than this row's minimum, so the final distance
            // cannot come back within the limit.
            if (rowMinimum > limit) return limit + 1
            previous = current.also { current = previous }
        }
        // After the last swap, previous holds the final row.
        return previous[right.length]
    }

    // Also strips quality and audio tags, so "Filme 4K Dublado" becomes "filme".
    private fun normalizeSearchTitle(value: String): String {
        return normalizeForSearch(value)
            .replace(SEARCH_TECHNICAL_TITLE_TOKENS, " ")
            .replace(SEARCH_MULTIPLE_SPACES, " ")
            .trim()
    }

    internal fun normalizeForSearch(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(SEARCH_COMBINING_MARKS, "")
            .lowercase(Locale.ROOT)
            .replace(SEARCH_NON_ALPHANUMERIC, " ")
            .trim()
    }

    suspend fun enrichMovieBackdrop(content: Content): Content {
        // Only movies without a banner are looked up; everything else returns unchanged.
        if (!content.bannerUrl.isNullOrBlank() || content.type != ContentType.MOVIE) {
            return content
        }
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("backdrop_screen_api_no_provider_fallback", "id=${content.id}")
            return content
        }
        movieBackdropCache.get(content.id)?.let { return content.copy(bannerUrl = it) }
        // Ids with a recorded miss skip the fetch.
        if (Companion.hasBackdropMiss(content.id)) return content

        val (username, password) = credentials()
        return try {
            val response = getVodInfoCached(username, password, content.id)
            val info = response.info
            // Takes the first non-blank backdrop path and trims it.
            val directBackdrop = info?.backdropPath.orEmpty().firstOrNull { it.isNotBlank() }?.trim()
            if (info != null && !directBackdrop.isNullOrBlank()) {
                movieBackdropCache.put(content.id, directBackdrop)
                // Existing description and rating take precedence over the fetched ones.
                content.copy(
                    description = content.description ?: info.plot ?: info.description,
                    bannerUrl = directBackdrop,
                    rating = content.rating ?: info.rating
                )
            } else {
                Companion.recordBackdropMiss(content.id)
                content
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, while other failures return
            // the content without recording a miss, leaving the id open to later retries.
            throw e
        } catch (e: Exception) {
            content
        }
    }

}
