/*
 * Models one catalog item, such as a movie, series, live channel or sports event, that Gson fills
 * from JSON keys mostly in snake_case, with camelCase alternates accepted for the EPG fields and
 * tmdbId. Getters derive a display year, a content type and whether the item is a synthetic "show
 * all" card, all from the stored fields. The companion builds that synthetic card with a negative
 * id derived from its navigation target.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.SerializedName

/**
 * Fields without SerializedName, such as streamKind, showAllTarget and selectedVersionId, map by
 * their property name. movieVersions nests further Content items of the same shape.
 */
data class Content(
    val id: Int,
    @SerializedName("name")
    val title: String,
    val description: String? = null,
    @SerializedName("stream_icon")
    val posterUrl: String? = null,
    @SerializedName("backdrop_path")
    val bannerUrl: String? = null,
    val year: Int? = null,
    @SerializedName("year_start")
    val yearStart: Int? = null,
    val rating: String? = null,
    @SerializedName("highlight_label")
    val highlightLabel: String? = null,
    @SerializedName("source_url")
    val videoUrl: String? = null,
    @SerializedName("direct_source")
    val directSourceUrl: String? = null,
    @SerializedName("category_name")
    val categoryName: String? = null,
    @SerializedName("category_id")
    val categoryId: Int? = null,
    @SerializedName("category_ids")
    val categoryIds: List<Int>? = null,
    @SerializedName("bouquet_id")
    val bouquetId: Int? = null,
    @SerializedName("episodes_count")
    val episodesCount: Int? = null,
    @SerializedName("container_extension")
    val containerExtension: String? = null,
    val genres: List<String>? = null,
    val duration: String? = null,
    @SerializedName(value = "tmdbId", alternate = ["tmdb_id"])
    val tmdbId: Int? = null,
    @SerializedName("added_at")
    val addedAt: String? = null,
    @SerializedName("is_active")
    val isActive: Boolean = true,
    @SerializedName("is_adult")
    val isAdult: Boolean = false,
    val streamKind: String? = null,
    @SerializedName("source_stream_id")
    val sourceStreamId: Int? = null,
    @SerializedName("sport_kind")
    val sportKind: String? = null,
    @SerializedName("sport_label")
    val sportLabel: String? = null,
    @SerializedName("home_team")
    val homeTeam: String? = null,
    @SerializedName("away_team")
    val awayTeam: String? = null,
    @SerializedName("home_badge")
    val homeBadge: String? = null,
    @SerializedName("away_badge")
    val awayBadge: String? = null,
    @SerializedName("channel_name")
    val channelName: String? = null,
    @SerializedName("league_name")
    val leagueName: String? = null,
    @SerializedName("metadata_source")
    val sportsMetadataSource: String? = null,
    @SerializedName("external_validated")
    val sportsExternalValidated: Boolean = false,
    @SerializedName("event_status")
    val eventStatus: String? = null,
    // Ranking
    @SerializedName("rank_position")
    val rankPosition: Int? = null,
    @SerializedName("vote_average")
    val rankingVoteAverage: Double? = null,
    @SerializedName("vote_count")
    val rankingVoteCount: Long? = null,
    @SerializedName("weighted_score")
    val weightedScore: Double? = null,
    // EPG mínimo para live tiles
    @SerializedName(value = "epg_now_title", alternate = ["epgNowTitle"])
    val epgNowTitle: String? = null,
    @SerializedName(value = "epg_next_title", alternate = ["epgNextTitle"])
    val epgNextTitle: String? = null,
    @SerializedName(value = "epg_now_start_ms", alternate = ["epgNowStartMs"])
    val epgNowStartMs: Long? = null,
    @SerializedName(value = "epg_now_end_ms", alternate = ["epgNowEndMs"])
    val epgNowEndMs: Long? = null,
    @SerializedName(value = "epg_next_start_ms", alternate = ["epgNextStartMs"])
    val epgNextStartMs: Long? = null,
    @SerializedName(value = "epg_next_end_ms", alternate = ["epgNextEndMs"])
    val epgNextEndMs: Long? = null,
    @SerializedName(value = "epg_mapped", alternate = ["epgMapped"])
    val epgMapped: Boolean = false,
    @SerializedName(value = "epg_match_type", alternate = ["epgMatchType"])
    val epgMatchType: String? = null,
    @SerializedName(value = "epg_logo", alternate = ["epgLogo"])
    val epgLogo: String? = null,
    val showAllTarget: SectionNavigationTarget? = null,
    val movieVersions: List<Content>? = null,
    // Agrupación de catálogo movies
    @SerializedName("movie_group") val movieGroup: String? = null,
    // Idioma de audio
    @SerializedName("audio_language") val audioLanguage: String? = null,
    // Selección explícita de versión
    val selectedVersionId: Int? = null,
    // Elenco e direção (detalhes)
    val cast: List<String>? = null,
    val director: String? = null,
    @SerializedName("youtube_trailer")
    val youtubeTrailer: String? = null,
    // Gravações de reprise (catch-up)
    @SerializedName("replay_streams")
    val replayStreams: List<com.zalrevan.app.data.ContentReplayStream>? = null,
    // Bloqueios (recomendações escondem itens bloqueados) e destaque de popularidade
    val locked: Boolean = false,
    @SerializedName("blocked_by_child")
    val blockedByChild: Boolean = false,
    @SerializedName("is_popular")
    val isPopular: Boolean = false
) {
    // Takes year first, then yearStart, and yields 0 when both are null, so 0 here means no year
    // is known.
    val displayYear: Int
        get() = year ?: yearStart ?: 0

    // streamKind is matched ignoring case, so "LIVE" gives LIVE. A null or unrecognised kind falls
    // back to episodesCount: 3 gives SERIES, while null or 0 gives MOVIE, which is also what a
    // show-all card resolves to.
    val type: ContentType
        get() = when (streamKind?.lowercase()) {
            "live" -> ContentType.LIVE
            "series" -> ContentType.SERIES
            else -> if ((episodesCount ?: 0) > 0) ContentType.SERIES else ContentType.MOVIE
        }

    // equals on a nullable String returns false for a null streamKind rather than throwing.
    val isShowAllCard: Boolean
        get() = streamKind.equals(SHOW_ALL_STREAM_KIND, ignoreCase = true)

    companion object {
        // Public so that other code can recognise show-all items by kind as well as through
        // isShowAllCard.
        const val SHOW_ALL_STREAM_KIND = "show_all"
        // Category label stamped on every show-all card.
        private const val SHOW_ALL_CATEGORY = "ZALREVAN | VER TODOS"

        fun showAllCard(target: SectionNavigationTarget): Content {
            // Masking with Int.MAX_VALUE clears the sign bit, giving 0..MAX_VALUE, and adding
            // MIN_VALUE shifts that into MIN_VALUE..-1, so the id is always negative and the same
            // key always gives the same id. Example: hash -5 masks to 2147483643, which plus
            // MIN_VALUE is -5. Hash 10 gives -2147483638. Two keys whose hashes differ only in the
            // sign bit get the same id.
            val stableId = Int.MIN_VALUE + (target.sourceStableKey.hashCode() and Int.MAX_VALUE)
            // Only identity, title, category, kind and target are set; the rest keep their
            // defaults, so displayYear is 0 and type is MOVIE.
            return Content(
                id = stableId,
                title = "Ver todos",
                categoryName = SHOW_ALL_CATEGORY,
                streamKind = SHOW_ALL_STREAM_KIND,
                isActive = true,
                showAllTarget = target
            )
        }
    }
}
