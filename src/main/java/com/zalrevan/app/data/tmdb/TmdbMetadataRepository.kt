/*
 * Enriches movie and series entries with TMDB metadata, replacing their titles, descriptions,
 * artwork, year, rating, genres and durations only when a TMDB record passes an exact title check
 * and a year check. An id is taken from the caller's preferred TMDB id if it passes that check,
 * otherwise from a title search whose results must narrow to a single distinct id. Season
 * enrichment fills in missing or generic episode fields from the season details of the resolved
 * series. Resolved ids, failed lookups and fetched details are kept in companion-level caches, so
 * every instance shares them until clearCache empties them.
 */
package com.zalrevan.app.data.tmdb

import android.util.LruCache
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.Episode
import com.zalrevan.app.model.Season
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Stateless apart from the shared companion caches, so separate instances see the same cached ids
 * and details.
 */
class TmdbMetadataRepository {
    private val api = TmdbClient.service

    suspend fun enrichContent(
        content: Content,
        preferredTmdbId: Int? = content.tmdbId,
    ): Content {
        // Live entries return before the try, so no lookup is started for them.
        if (content.type == ContentType.LIVE) return content
        return try {
            when (content.type) {
                ContentType.MOVIE -> enrichMovie(content, preferredTmdbId)
                ContentType.SERIES -> enrichTv(content, preferredTmdbId)
                ContentType.LIVE -> content
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates; any other
            // failure, such as a network error, leaves the content unchanged.
            throw exception
        } catch (_: Exception) {
            content
        }
    }

    suspend fun enrichSeason(content: Content, season: Season): Season {
        if (content.type != ContentType.SERIES) return season
        // The id comes from the stored tmdbId, falling back to a search, so a series that resolves
        // to nothing keeps its season untouched.
        val tvId = resolveSafeTvId(content, content.tmdbId) ?: return season
        val key = tvId to season.number
        // Details are cached per series id and season number; the return inside the catch leaves
        // the whole function with the original season, not just this expression.
        val details = seasonCache.get(key) ?: try {
            api.seasonDetails(tvId, season.number).also { seasonCache.put(key, it) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            return season
        }
        // Episodes are matched by number only, so a local episode without a TMDB counterpart is
        // kept as is.
        val tmdbEpisodes = details.episodes.associateBy { it.episodeNumber }
        val episodes = season.episodes.map { episode ->
            val translated = tmdbEpisodes[episode.number] ?: return@map episode
            episode.copy(
                // Generic placeholder titles are replaced by the TMDB episode name.
                title = episode.title.takeUnless {
                    // An existing title counts as generic when it is blank or equals "Episódio N"
                    // or "Episode N" for its own number, ignoring case; for episode 3, "episode 3"
                    // is replaced by the TMDB name, while "Pilot" is kept. A blank TMDB name
                    // leaves the original title.
                    val trimmed = it.trim()
                    trimmed.isBlank() || trimmed.equals("Episódio ${episode.number}", true) ||
                        trimmed.equals("Episode ${episode.number}", true)
                } ?: translated.name?.trim().takeUnless { it.isNullOrBlank() } ?: episode.title,
                description = episode.description.orEmpty().ifBlank {
                    // Local values win; the TMDB value is used only when the local one is null or
                    // blank, and a result that is still blank is stored as null.
                    translated.overview?.trim().orEmpty()
                }.ifBlank { null },
                duration = episode.duration.orEmpty().ifBlank {
                    formatMinutes(translated.runtime).orEmpty()
                }.ifBlank { null },
                imageUrl = episode.imageUrl.orEmpty().ifBlank {
                    imageUrl(translated.stillPath, "").orEmpty()
                }.ifBlank { null },
            )
        }
        return season.copy(episodes = episodes)
    }

    private suspend fun enrichMovie(content: Content, preferredTmdbId: Int?): Content {
        // The resolved id is checked again against the fetched details, because an id found by
        // search has only passed the search filters, not the exact title and year comparison.
        val movieId = resolveSafeMovieId(content, preferredTmdbId) ?: return content
        // Usually served from movieCache, since resolving a preferred id has already fetched the
        // same details.
        val details = movieDetails(movieId)
        if (!metadataCompatible(content, listOfNotNull(details.title), yearOf(details.releaseDate))) {
            return content
        }
        return content.copy(
            title = details.title?.trim().orEmpty().ifBlank { content.title },
            description = details.overview?.trim()?.takeIf(String::isNotBlank) ?: content.description,
            posterUrl = imageUrl(details.posterPath, "") ?: content.posterUrl,
            bannerUrl = imageUrl(details.backdropPath, "") ?: content.bannerUrl,
            year = yearOf(details.releaseDate) ?: content.year,
            rating = rating(details.voteAverage) ?: content.rating,
            genres = details.genres.mapNotNull { it.name?.trim()?.takeIf(String::isNotBlank) }
                .ifEmpty { content.genres },
            duration = formatMinutes(details.runtime) ?: content.duration,
            tmdbId = movieId,
        )
    }

    private suspend fun enrichTv(content: Content, preferredTmdbId: Int?): Content {
        // Same flow as the movie path, using the series name and first air date.
        val tvId = resolveSafeTvId(content, preferredTmdbId) ?: return content
        val details = tvDetails(tvId)
        if (!metadataCompatible(content, listOfNotNull(details.name), yearOf(details.firstAirDate))) {
            return content
        }
        return content.copy(
            title = details.name?.trim().orEmpty().ifBlank { content.title },
            description = details.overview?.trim()?.takeIf(String::isNotBlank) ?: content.description,
            posterUrl = imageUrl(details.posterPath, "") ?: content.posterUrl,
            bannerUrl = imageUrl(details.backdropPath, "") ?: content.bannerUrl,
            year = yearOf(details.firstAirDate) ?: content.year,
            rating = rating(details.voteAverage) ?: content.rating,
            genres = details.genres.mapNotNull { it.name?.trim()?.takeIf(String::isNotBlank) }
                .ifEmpty { content.genres },
            duration = details.episodeRunTime.firstOrNull { it > 0 }
                ?.let(::formatMinutes)
                ?: content.duration,
            tmdbId = tvId,
        )
    }

    private suspend fun resolveSafeMovieId(content: Content, preferredTmdbId: Int?): Int? {
        // A preferred id is kept only if its details match the content; otherwise the title search
        // decides, even when a preferred id was given.
        if (preferredTmdbId != null) {
            val details = movieDetails(preferredTmdbId)
            if (metadataCompatible(content, listOfNotNull(details.title), yearOf(details.releaseDate))) {
                return preferredTmdbId
            }
        }
        return resolveMovieId(content)
    }

    private suspend fun resolveSafeTvId(content: Content, preferredTmdbId: Int?): Int? {
        if (preferredTmdbId != null) {
            val details = tvDetails(preferredTmdbId)
            if (metadataCompatible(content, listOfNotNull(details.name), yearOf(details.firstAirDate))) {
                return preferredTmdbId
            }
        }
        return resolveTvId(content)
    }

    /**
     * The cache is checked before calling the API, so two concurrent misses for the same id can
     * both fetch; the later put simply overwrites the entry.
     */
    private suspend fun movieDetails(id: Int): TmdbMovieDetails =
        movieCache.get(id) ?: api.movieDetails(id).also { movieCache.put(id, it) }

    private suspend fun tvDetails(id: Int): TmdbTvDetails =
        tvCache.get(id) ?: api.tvDetails(id).also { tvCache.put(id, it) }

    private suspend fun resolveMovieId(content: Content): Int? {
        // The key combines content id, category, normalized title, year and stored tmdbId, so
        // editing any of them leads to a fresh search instead of reusing an old result or miss.
        val key = matchKey("movie", content)
        resolvedIds.get(key)?.let { return it }
        // A recorded miss skips the network entirely until it is evicted or the cache is cleared.
        if (hasMatchMiss(key)) return null
        val query = cleanTitle(content.title).takeIf(String::isNotBlank) ?: return null
        // A display year of zero or less is treated as unknown and is not sent as a filter.
        val year = content.displayYear.takeIf { it > 0 }
        // Retry without the year filter when the year-restricted search finds nothing.
        val candidates = api.searchMovies(query, year = year).results
            .ifEmpty {
                if (year != null) api.searchMovies(query, year = null).results else emptyList()
            }
        // Only a single unambiguous candidate is accepted; zero or several distinct ids record a
        // miss.
        val result = selectUniqueMovieCandidate(query, content.displayYear, candidates)
        if (result != null) {
            resolvedIds.put(key, result.id)
            return result.id
        }
        recordMatchMiss(key)
        return null
    }

    private suspend fun resolveTvId(content: Content): Int? {
        // Mirrors resolveMovieId for series, using the series search endpoint and a separate key
        // prefix.
        val key = matchKey("", content)
        resolvedIds.get(key)?.let { return it }
        if (hasMatchMiss(key)) return null
        val query = cleanTitle(content.title).takeIf(String::isNotBlank) ?: return null
        val year = content.displayYear.takeIf { it > 0 }
        // Retry without the year filter when the year-restricted search finds nothing.
        val candidates = api.searchTv(query, year = year).results
            .ifEmpty {
                if (year != null) api.searchTv(query, year = null).results else emptyList()
            }
        val result = selectUniqueTvCandidate(query, content.displayYear, candidates)
        if (result != null) {
            resolvedIds.put(key, result.id)
            return result.id
        }
        recordMatchMiss(key)
        return null
    }

    private fun selectUniqueMovieCandidate(
        query: String,
        expectedYear: Int,
        results: List<TmdbMovieSearchResult>,
    ): TmdbMovieSearchResult? {
        // Exact normalized title matches against either the local or the original title are tried
        // first.
        val exact = results
            .filter { titleMatchesExactly(query, listOfNotNull(it.title, it.originalTitle)) }
        selectUniqueByYear(exact, expectedYear, { yearOf(it.releaseDate) }, { it.id }, { it.voteCount })?.let { return it }

        // Near matches need a known year and the exact same year. tokenSimilarity tops out at 650,
        // so only identical or prefix-related titles reach the 780 threshold.
        val near = if (expectedYear > 0) {
            results.filter {
                titleSimilarity(query, listOfNotNull(it.title, it.originalTitle)) >= 780 &&
                    yearOf(it.releaseDate) == expectedYear
            }
        } else emptyList()
        return selectUniqueByYear(near, expectedYear, { yearOf(it.releaseDate) }, { it.id }, { it.voteCount })
    }

    private fun selectUniqueTvCandidate(
        query: String,
        expectedYear: Int,
        results: List<TmdbTvSearchResult>,
    ): TmdbTvSearchResult? {
        // Same two-stage selection as for movies, reading the series name and first air date.
        val exact = results
            .filter { titleMatchesExactly(query, listOfNotNull(it.name, it.originalName)) }
        selectUniqueByYear(exact, expectedYear, { yearOf(it.firstAirDate) }, { it.id }, { it.voteCount })?.let { return it }

        val near = if (expectedYear > 0) {
            results.filter {
                titleSimilarity(query, listOfNotNull(it.name, it.originalName)) >= 780 &&
                    yearOf(it.firstAirDate) == expectedYear
            }
        } else emptyList()
        return selectUniqueByYear(near, expectedYear, { yearOf(it.firstAirDate) }, { it.id }, { it.voteCount })
    }

    // Prefers candidates from the expected year, then from an adjacent year; only a single distinct id is accepted.
    private fun <T> selectUniqueByYear(
        candidates: List<T>,
        expectedYear: Int,
        yearOf: (T) -> Int?,
        idOf: (T) -> Int,
        voteCountOf: (T) -> Int,
    ): T? {
        // With expected year 2010, a candidate from 2010 wins outright; if none exist, candidates
        // from 2009 or 2011 are considered, and if these carry two different ids the result is
        // null.
        if (candidates.isEmpty()) return null
        val sameYear = if (expectedYear > 0) {
            candidates.filter { yearOf(it) == expectedYear }
        } else candidates
        val filtered = sameYear.ifEmpty {
            if (expectedYear > 0) {
                candidates.filter { candidate ->
                    val year = yearOf(candidate) ?: return@filter false
                    abs(year - expectedYear) == 1
                }
            } else {
                candidates
            }
        }
        // Duplicate entries of one id collapse here, so the same title listed twice is still
        // unique; after this check one element remains, which maxByOrNull returns.
        val distinct = filtered.distinctBy(idOf)
        if (distinct.size != 1) return null
        return distinct.maxByOrNull(voteCountOf)
    }

    private fun metadataCompatible(
        content: Content,
        candidateTitles: List<String>,
        candidateYear: Int?,
    ): Boolean {
        // Title equality after normalization is required. The year only vetoes when both years are
        // known and differ, so 2010 against 2011 fails, while an unknown year on either side
        // passes.
        val titleMatches = titleMatchesExactly(content.title, candidateTitles)
        if (!titleMatches) return false
        val expectedYear = content.displayYear
        return expectedYear <= 0 || candidateYear == null || expectedYear == candidateYear
    }

    private fun titleMatchesExactly(query: String, candidateTitles: List<String>): Boolean {
        val queryKey = normalized(query)
        // A title that normalizes to blank never matches, which keeps empty titles from pairing
        // with empty candidates.
        if (queryKey.isBlank()) return false
        return candidateTitles.any { normalized(it) == queryKey }
    }

    private fun titleSimilarity(query: String, candidateTitles: List<String>): Int {
        val queryKey = normalized(query)
        // Returns the best score across the candidate's titles: 1000 for equal keys, 780 when one
        // key starts with the other, otherwise the token score; an empty list gives 0.
        return candidateTitles.maxOfOrNull { candidateTitle ->
            val candidateKey = normalized(candidateTitle)
            when {
                candidateKey == queryKey -> 1_000
                candidateKey.startsWith(queryKey) || queryKey.startsWith(candidateKey) -> 780
                else -> tokenSimilarity(queryKey, candidateKey)
            }
        } ?: 0
    }

    private fun tokenSimilarity(first: String, second: String): Int {
        val firstTokens = first.split(*charArrayOf()).filter(String::isNotBlank).toSet()
        val secondTokens = second.split(*charArrayOf()).filter(String::isNotBlank).toSet()
        if (firstTokens.isEmpty() || secondTokens.isEmpty()) return 0
        val intersection = firstTokens.intersect(secondTokens).size
        val union = firstTokens.union(secondTokens).size
        // Token overlap scaled to at most 650: two shared tokens out of four distinct tokens give
        // 2 * 650 / 4 = 325. Either side having no tokens scores 0.
        return (intersection * 650) / union
    }

    /**
     * Used both to build search queries and, through normalized, to compare titles, so any change
     * here shifts both matching and cache keys.
     */
    private fun cleanTitle(value: String): String {
        val withoutSeriesTokens = value
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .replace(Regex("", RegexOption.IGNORE_CASE), " ")
        return withoutSeriesTokens
            .replace(Regex(""), " ")
            .trim(*charArrayOf())
    }

    /**
     * Titles are lowercased with the root locale and decomposed to NFD before the final
     * replacements, so case differences do not affect comparisons.
     */
    private fun normalized(value: String): String =
        cleanTitle(value)
            .lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()

    /**
     * Missing category or stored tmdbId are written as 0 so the key keeps a fixed number of
     * fields.
     */
    private fun matchKey(type: String, content: Content): String =
        "$type:${content.id}:${content.categoryId ?: 0}:${normalized(content.title)}:" +
            "${content.displayYear}:${content.tmdbId ?: 0}"

    /**
     * Reads the first four characters as the year, so "2010-05-01" gives 2010; null, short or
     * non-numeric dates give null.
     */
    private fun yearOf(date: String?): Int? = date?.take(4)?.toIntOrNull()

    /**
     * Zero or negative averages are treated as missing and return null, letting callers keep their
     * existing rating.
     */
    private fun rating(value: Double?): String? =
        value?.takeIf { it > 0.0 }?.let { String.format(Locale.US, "", it) }

    private fun formatMinutes(minutes: Int?): String? {
        // Null, zero or negative runtimes return null; 45 gives "45 min".
        if (minutes == null || minutes <= 0) return null
        if (minutes < 60) return "$minutes min"
        val hours = minutes / 60
        val remainder = minutes % 60
        return if (remainder == 0) "$hours" else "$hours${remainder}min"
    }

    private fun imageUrl(path: String?, size: String): String? {
        // Blank paths return null so callers fall back to existing artwork; a path without a
        // leading slash gets one added.
        val clean = path?.trim()?.takeIf(String::isNotBlank) ?: return null
        val suffix = if (clean.startsWith('/')) clean else "/$clean"
        return "https://image.tmdb.org/t/p/$size$suffix"
    }

    companion object {
        /**
         * Companion-level caches outlive any single repository instance; android's LruCache
         * synchronizes its own access, while the miss set is guarded explicitly below.
         */
        private val resolvedIds = LruCache<String, Int>(128)
        private val matchMisses = LinkedHashSet<String>()
        private val movieCache = LruCache<Int, TmdbMovieDetails>(64)
        private val tvCache = LruCache<Int, TmdbTvDetails>(48)
        private val seasonCache = LruCache<Pair<Int, Int>, TmdbSeasonDetails>(32)

        /**
         * LinkedHashSet is not thread-safe, so every read and write of matchMisses goes through
         * its own monitor.
         */
        private fun hasMatchMiss(key: String): Boolean = synchronized(matchMisses) { key in matchMisses }

        // Keeps the most recent misses, dropping the oldest beyond 128 entries.
        private fun recordMatchMiss(key: String) {
            synchronized(matchMisses) {
                // Removing before adding moves an existing key to the end of insertion order, so
                // the front of the iteration is always the oldest miss and is dropped first.
                matchMisses.remove(key)
                matchMisses.add(key)
                while (matchMisses.size > 128) {
                    val iterator = matchMisses.iterator()
                    if (!iterator.hasNext()) break
                    iterator.next()
                    iterator.remove()
                }
            }
        }

        /**
         * Clears every cache, including recorded misses, so the next enrichment searches and
         * fetches again.
         */
        fun clearCache() {
            resolvedIds.evictAll()
            synchronized(matchMisses) { matchMisses.clear() }
            movieCache.evictAll()
            tvCache.evictAll()
            seasonCache.evictAll()
        }
    }
}
