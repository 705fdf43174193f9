package com.zalrevan.app.data

import android.util.LruCache
import com.zalrevan.app.data.tmdb.TmdbMetadataRepository
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.Season
import com.zalrevan.app.model.XtreamSeriesInfo
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.model.XtreamVodInfoResponse
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException

class ContentRepository {

    companion object {
        /**
         * These caches live in the companion object, so every ContentRepository instance shares
         * them. Entries are keyed by provider id and hold at most 48 movie and 32 series detail
         * responses, with least recently used entries evicted first.
         */
        private val vodInfoCache = LruCache<Int, XtreamVodInfoResponse>(48)
        private val seriesInfoCache = LruCache<Int, XtreamSeriesInfo>(32)
    }

    internal val api = ApiClient.service
    private val tmdb = TmdbMetadataRepository()

    /** Checks a stored item against the provider's current record. Returns null when the
     *  item's id now belongs to a different title or no longer exists on the server. */
    suspend fun reconcileContentIdentity(content: Content): Content? {
        // Live channels and non-positive ids are never checked and come back unchanged.
        if (content.type == ContentType.LIVE || content.id <= 0) return content
        // When the screen API returns a detail record, that record wins. Only its null playback
        // fields are filled from the stored item.
        ScreenApiGateway.detail(content)?.let { detailed ->
            PerformanceTrace.event("identity_screen_api", "type=${content.type}, id=${content.id}")
            return boundedForRuntime(detailed.copy(
                videoUrl = detailed.videoUrl ?: content.videoUrl,
                directSourceUrl = detailed.directSourceUrl ?: content.directSourceUrl,
                streamKind = detailed.streamKind ?: content.streamKind
            ))
        }
        // With the screen API enabled, the direct provider is never queried.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("identity_screen_api_no_provider_fallback", "type=${content.type},id=${content.id}")
            return content
        }
        // The lookup produces either a provider identity or a flag saying the provider has no
        // record for this id.
        val providerIdentity = try {
            val (u, p) = credentials()
            when (content.type) {
                ContentType.MOVIE -> {
                    val response = api.getVodInfo(u, p, streamId = content.id)
                    // Only responses that carry info are cached, so a record that comes back
                    // missing is never stored.
                    response.info?.let { vodInfoCache.put(content.id, response) }
                    ProviderDetailsLookup(
                        identity = response.info?.let {
                            ProviderIdentity(it.name, parseMetadataYear(it.year, it.releaseDate), parseTmdbId(it.tmdbId))
                        },
                        recordMissing = response.info == null
                    )
                }
                ContentType.SERIES -> {
                    val response = api.getSeriesInfo(u, p, seriesId = content.id)
                    // A series counts as present if it has info or at least one episode. For
                    // example, a series with null info and two episodes is cached and is not
                    // marked missing.
                    if (response.info != null || response.episodes.isNotEmpty()) {
                        seriesInfoCache.put(content.id, response)
                    }
                    ProviderDetailsLookup(
                        identity = response.info?.let {
                            ProviderIdentity(it.name ?: it.title, parseMetadataYear(it.year, it.releaseDate), parseTmdbId(it.tmdbId))
                        },
                        recordMissing = response.info == null && response.episodes.isEmpty()
                    )
                }
                ContentType.LIVE -> ProviderDetailsLookup(identity = null, recordMissing = false)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A provider failure leaves the item unchanged.
            return content
        }
        // If there is no identity but the record is not missing (for example, a series with
        // episodes and no info), nothing can be compared and the item is kept.
        val info = providerIdentity.identity ?: run {
            if (!providerIdentity.recordMissing) return content
            val freshCatalog = findFreshCatalogIdentity(content)
            // If the catalog scan failed, the item is kept rather than dropped on incomplete
            // evidence.
            if (!freshCatalog.completed) return content
            // A completed catalog scan without this id means the item was removed on the server.
            val canonical = freshCatalog.exact ?: run {
                markContentIdentityStale(content)
                PerformanceTrace.event(
                    "content_deleted_on_server",
                    "type=${content.type.name}, id=${content.id}"
                )
                return null
            }
            // The catalog entry's year is used only when it is positive, so a zero year never
            // causes a year mismatch.
            val canonicalIdentity = ProviderIdentity(
                title = canonical.title,
                year = canonical.displayYear.takeIf { it > 0 },
                tmdbId = canonical.tmdbId
            )
            if (isStrongIdentityMismatch(content, canonicalIdentity)) {
                markContentIdentityStale(content)
                PerformanceTrace.event(
                    "content_exact_catalog_mismatch",
                    "type=${content.type.name}, id=${content.id}"
                )
                return null
            }
            return content
        }
        if (!isStrongIdentityMismatch(content, info)) return content
        markContentIdentityStale(content)
        PerformanceTrace.event(
            "content_exact_id_mismatch",
            "type=${content.type.name}, id=${content.id}"
        )
        return null
    }

    /**
     * TMDB ids, when both sides have one, decide on their own: stored 100 against provider 100
     * matches even if the titles differ. Otherwise the normalized titles must be unrelated, or
     * they must be equal and the years must differ.
     */
    private fun isStrongIdentityMismatch(
        content: Content,
        provider: ProviderIdentity,
    ): Boolean {
        val storedTmdb = content.tmdbId
        val providerTmdb = provider.tmdbId
        if (storedTmdb != null && providerTmdb != null) return storedTmdb != providerTmdb
        val storedTitle = normalizeIdentityTitle(content.title)
        val providerTitle = normalizeIdentityTitle(provider.title.orEmpty())
        // Containment counts as agreement, and a blank title on either side never counts as a
        // difference. For example, "dune" against "dune part two" does not differ.
        val titleDiffers = storedTitle.isNotBlank() && providerTitle.isNotBlank() &&
            storedTitle != providerTitle && !storedTitle.contains(providerTitle) &&
            !providerTitle.contains(storedTitle)
        val yearDiffers = content.displayYear > 0 && provider.year != null &&
            content.displayYear != provider.year
        // Year only matters when the titles are equal. For example, the same title with 2021
        // against 1984 is a mismatch, but similar titles with different years are not.
        return titleDiffers || (storedTitle == providerTitle && yearDiffers)
    }

    /** Scans the provider's full catalog of the item's type for an entry with the item's exact id. */
    private suspend fun findFreshCatalogIdentity(
        original: Content,
    ): FreshCatalogIdentityLookup {
        val (u, p) = credentials()
        return try {
            val exact = when (original.type) {
                // The mapper returns null for every entry except the one whose id matches, and at
                // most one result is requested.
                ContentType.MOVIE -> api.getVodStreamsPreview(u, p, categoryId = null)
                    .parseStreamingArrayMapped(
                        XtreamStream::class.java,
                        limit = Int.MAX_VALUE,
                        maxResults = 1,
                        mapper = { stream: XtreamStream ->
                            if (stream.streamId == original.id) mapStream(stream) else null
                        }
                    ).firstOrNull()
                ContentType.SERIES -> api.getSeriesPreview(u, p, categoryId = null)
                    .parseStreamingArrayMapped(
                        XtreamSeries::class.java,
                        limit = Int.MAX_VALUE,
                        maxResults = 1,
                        mapper = { series: XtreamSeries ->
                            if (series.seriesId == original.id) mapSeries(series) else null
                        }
                    ).firstOrNull()
                // Live items are treated as found as they are.
                ContentType.LIVE -> original
            }
            // The scan counts as completed even when exact is null. reconcileContentIdentity reads
            // that combination as a deletion on the server.
            FreshCatalogIdentityLookup(completed = true, exact = exact)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure marks the scan incomplete, and reconcileContentIdentity then leaves the
            // item as it is.
            FreshCatalogIdentityLookup(completed = false)
        }
    }

    /** Asks the screen API for the playback URL; without it, the URL is resolved locally. */
    suspend fun resolvePlaybackFromServer(content: Content): String? {
        if (!ScreenApiGateway.enabled) return resolvePlaybackUrl(content)
        // A positive sourceStreamId is preferred. For example, a sourceStreamId of 0 or null falls
        // back to content.id.
        val screenId = content.sourceStreamId?.takeIf { it > 0 } ?: content.id
        val screenType = when (content.type) {
            ContentType.MOVIE -> "vod"
            ContentType.SERIES -> "series"
            ContentType.LIVE -> "live"
        }
        // A blank URL is treated the same as no answer and gives null.
        return ScreenApiGateway.play(type = screenType, id = screenId)
            ?.url?.takeIf { it.isNotBlank() }
    }

    /**
     * Season enrichment is handed straight to the TMDB repository.
     */
    suspend fun enrichSeasonWithTmdb(content: Content, season: Season): Season {
        return tmdb.enrichSeason(content, season)
    }

    /**
     * Returns true when any display field is missing. A rating of "0" counts as missing, as does a
     * year of zero or less.
     */
    private fun needsMetadataGapFill(content: Content): Boolean {
        return content.posterUrl.isNullOrBlank() ||
            content.bannerUrl.isNullOrBlank() ||
            content.description.isNullOrBlank() ||
            content.displayYear <= 0 ||
            content.rating.isNullOrBlank() || content.rating == "0" ||
            content.duration.isNullOrBlank()
    }

    /**
     * The year field's first four characters are used when they parse, so "2019-05-01" gives 2019.
     * Otherwise the first 19xx or 20xx in the release date is used, so a null year with
     * "1999-03-31" gives 1999, and no match gives null.
     */
    private fun parseMetadataYear(year: String?, releaseDate: String?): Int? =
        year?.trim()?.take(4)?.toIntOrNull()
            ?: Regex("""(?:19|20)\d{2}""").find(releaseDate.orEmpty())?.value?.toIntOrNull()

}
