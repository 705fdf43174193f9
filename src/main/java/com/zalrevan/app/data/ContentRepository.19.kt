/*
 * Builds a detailed Content for one item in stages. The screen API is tried first and its result
 * is gap-filled from TMDB. When that API returns nothing, an enabled gateway ends the lookup with
 * the input as given. Only a disabled gateway leads to the Xtream provider lookup, whose result
 * also goes to TMDB. Each stage passes a new Content copy forward, and boundedForRuntime is
 * applied before and after TMDB.
 */
package com.zalrevan.app.data

import com.zalrevan.app.data.tmdb.TmdbMetadataRepository
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException

class ContentRepository {
    /**
     * One TMDB repository per instance, shared by the screen-API path and the provider path.
     */
    private val tmdb = TmdbMetadataRepository()

    /**
     * Enriches a content item's details from the screen API. When the screen API has no
     * detail and is disabled, falls back to the Xtream provider; the result is then gap-filled
     * from TMDB.
     */
    suspend fun enrichContentDetails(content: Content): Content {
        val screenDetail = ScreenApiGateway.detail(content)
        if (screenDetail != null) {
            // Keep the stream fields already known when the screen API omits them.
            val detail = boundedForRuntime(screenDetail.copy(
                videoUrl = screenDetail.videoUrl ?: content.videoUrl,
                directSourceUrl = screenDetail.directSourceUrl ?: content.directSourceUrl,
                streamKind = screenDetail.streamKind ?: content.streamKind
            ))
            PerformanceTrace.event("detail_screen_api", "type=${content.type}, id=${content.id}")
            // LIVE items never reach TMDB, and neither do items that needsMetadataGapFill reports
            // as complete.
            if (detail.type == ContentType.LIVE || !needsMetadataGapFill(detail)) return detail
            val filled = tmdb.enrichContent(detail, detail.tmdbId)
            val bounded = boundedForRuntime(filled)
            // Content supports copy, so the changed flag compares the data-class values: true only
            // when TMDB altered some field after bounding.
            PerformanceTrace.event(
                "detail_tmdb_gap_fill",
                "type=${content.type},id=${content.id},changed=${bounded != detail}"
            )
            return bounded
        }
        // A null detail while the gateway is enabled means there is no provider fallback and no
        // TMDB call; only the input is bounded and returned.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("detail_screen_api_no_provider_fallback", "type=${content.type},id=${content.id}")
            return boundedForRuntime(content)
        }
        // Credentials are read outside the try, so a failure here propagates instead of falling
        // back to the input.
        val (username, password) = credentials()
        // Provider failures keep the original content; cancellation is propagated.
        val fallback = try {
            when (content.type) {
            ContentType.MOVIE -> {
                val info = getVodInfoCached(username, password, content.id).info
                // Blank provider fields keep the existing value, and a rating of exactly "0"
                // counts as missing. A genre string of "Drama, Comedy" becomes ["Drama",
                // "Comedy"]. The poster prefers movieImage over coverBig.
                if (info == null) content else content.copy(
                    title = info.name?.takeIf { it.isNotBlank() } ?: content.title,
                    description = info.plot?.takeIf { it.isNotBlank() }
                        ?: info.description?.takeIf { it.isNotBlank() }
                        ?: content.description,
                    year = parseMetadataYear(info.year, info.releaseDate) ?: content.year,
                    rating = info.rating?.takeIf { it.isNotBlank() && it != "0" } ?: content.rating,
                    posterUrl = info.movieImage?.takeIf { it.isNotBlank() }
                        ?: info.coverBig?.takeIf { it.isNotBlank() }
                        ?: content.posterUrl,
                    bannerUrl = info.backdropPath?.firstOrNull { it.isNotBlank() } ?: content.bannerUrl,
                    genres = info.genre?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() } ?: content.genres,
                    duration = resolveEpisodeDuration(info.duration, info.durationSeconds) ?: content.duration,
                    tmdbId = parseTmdbId(info.tmdbId) ?: content.tmdbId
                )
            }
            ContentType.SERIES -> {
                val info = getSeriesInfoCached(username, password, content.id).info
                if (info == null) content else {
                    // A parsed runtime of 45 becomes the duration "45 min"; an unparseable value
                    // keeps the existing duration.
                    val runtimeMinutes = parseRuntimeMinutes(info.episodeRunTime)
                    content.copy(
                        title = info.name?.takeIf { it.isNotBlank() } ?: info.title?.takeIf { it.isNotBlank() } ?: content.title,
                        description = info.plot?.takeIf { it.isNotBlank() }
                            ?: info.description?.takeIf { it.isNotBlank() }
                            ?: content.description,
                        year = parseMetadataYear(info.year, info.releaseDate) ?: content.year,
                        rating = info.rating?.takeIf { it.isNotBlank() && it != "0" } ?: content.rating,
                        posterUrl = info.cover?.takeIf { it.isNotBlank() } ?: content.posterUrl,
                        bannerUrl = info.backdropPath?.firstOrNull { it.isNotBlank() } ?: content.bannerUrl,
                        genres = info.genre?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() } ?: content.genres,
                        duration = runtimeMinutes?.let { "$it min" } ?: content.duration,
                        tmdbId = parseTmdbId(info.tmdbId) ?: content.tmdbId
                    )
                }
            }
            ContentType.LIVE -> content
            }
        } catch (e: CancellationException) {
            // This catch must stay before the generic one, because CancellationException is itself
            // an Exception and would otherwise be swallowed there.
            throw e
        } catch (e: Exception) {
            // Any other provider failure still proceeds to the TMDB gap-fill, using the original
            // content.
            content
        }
        // TMDB receives the bounded copy, but the id is taken from the unbounded fallback.
        val filled = tmdb.enrichContent(boundedForRuntime(fallback), fallback.tmdbId)
        return boundedForRuntime(filled)
    }
}
