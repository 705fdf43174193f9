/*
 * Maps hub menu keys to a Route that says where a section's content comes from and which content
 * type to keep. In navigation the keys carry a "menu:" prefix. navigationKey adds that prefix, and
 * resolve strips it and looks the key up in a fixed table. The other helpers guard paging:
 * validateSectionIdentity rejects a section echoed back under another key, nextCursor refuses a
 * cursor that is missing or repeated, and shouldContinueFiltering limits how many raw pages are
 * scanned while nothing passes the filter. Every failure is raised as
 * HubSectionUnavailableException.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

object HubSectionRoutes {
    const val PREFIX = "menu:"
    /**
     * This is the upper bound on raw pages scanned in one request while filtered results stay
     * empty, and shouldContinueFiltering throws once it is reached.
     */
    const val MAX_FILTERED_PAGES_PER_REQUEST = 8

    /**
     * A route's content comes from a named section, from the series of one provider key, or from
     * the fixed today-games feed.
     */
    sealed interface Destination {
        data class Section(val key: String) : Destination
        data class ProviderSeries(val providerKey: String) : Destination
        data object TodayGames : Destination
    }

    data class Route(
        val destination: Destination,
        val contentType: ContentType? = null,
        val requiresUnifiedAnimeCatalog: Boolean = false,
        val filterOnServer: Boolean = false
    ) {
        /**
         * A null contentType accepts every item, which is the case for today_games and for the
         * anime, dorama and untyped kids sections.
         */
        fun accepts(content: Content): Boolean = contentType == null || content.type == contentType
    }

    fun validateSectionIdentity(requested: String, returned: String?) {
        // An absent or blank returned key is accepted, so a server that omits the section identity
        // never fails here.
        if (returned.isNullOrBlank()) return
        // Surrounding whitespace and letter case are ignored, so " Horror" matches "horror"; any
        // other difference throws.
        if (returned.trim().equals(requested.trim(), ignoreCase = true)) return
        throw HubSectionUnavailableException("A seção recebida não corresponde à selecionada.")
    }

    fun nextCursor(hasMore: Boolean, cursor: String?, requestedCursor: String?): String? {
        // With hasMore false the paging ends with null, whatever cursor came back.
        if (!hasMore) return null
        // A blank cursor, or one equal to the cursor just requested, would fetch the same page
        // again forever, so both throw instead.
        return cursor?.takeIf { it.isNotBlank() && it != requestedCursor }
            ?: throw HubSectionUnavailableException("Não foi possível continuar esta seção.")
    }

    fun shouldContinueFiltering(
        filteredItemCount: Int,
        rawHasMore: Boolean,
        pagesProcessed: Int
    ): Boolean {
        // Filtering stops as soon as any item survives it or the raw source has no more pages.
        if (filteredItemCount > 0 || !rawHasMore) return false
        // With the limit of 8, a call with pagesProcessed at 8 and still zero items throws instead
        // of asking for a ninth page.
        if (pagesProcessed >= MAX_FILTERED_PAGES_PER_REQUEST) {
            throw HubSectionUnavailableException("Não foi possível carregar conteúdo válido nesta seção. Tente novamente.")
        }
        return true
    }

    /**
     * Keys are the UI keys without the prefix, and a later put for the same key would replace the
     * earlier route.
     */
    val routes: Map<String, Route> = buildMap {
        // sectionKey defaults to key, so section("dramas") fetches section "dramas"; this helper
        // never sets filterOnServer.
        fun section(
            key: String,
            sectionKey: String = key,
            type: ContentType? = null,
            requiresUnifiedAnimeCatalog: Boolean = false
        ) {
            put(key, Route(Destination.Section(sectionKey), type, requiresUnifiedAnimeCatalog))
        }

        // These movie sections have a UI key that differs from the section they fetch, for example
        // "fiction-fantasy" reads "scifi_fantasy".
        listOf(
            "launches" to "launches",
            "launches-subtitled" to "launches_subtitled",
            "marvel" to "marvel",
            "dc" to "dc",
            "action-adventure" to "action_adventure",
            "comedy" to "comedy",
            "suspense-thriller-crime" to "suspense_crime_thriller",
            "horror" to "horror",
            "fiction-fantasy" to "scifi_fantasy",
            "animation-family" to "animation_family",
            "romance" to "romance",
            "documentaries" to "documentaries",
            "religious" to "religious"
        ).forEach { (key, value) -> section(key, value, ContentType.MOVIE) }

        section("dramas", type = ContentType.SERIES)
        section("drama-shorts", type = ContentType.SERIES)
        section("dramas-turcas", type = ContentType.SERIES)
        section("documentary-movies", "documentaries", ContentType.MOVIE)
        // Both documentary routes read section "documentaries" and differ only by type; only the
        // series route asks for server-side filtering.
        put("documentary-series", Route(Destination.Section("documentaries"), ContentType.SERIES, filterOnServer = true))
        section("series-launches", type = ContentType.SERIES)
        section("series-other", type = ContentType.SERIES)

        // Each provider key becomes a ProviderSeries destination limited to series.
        listOf(
            "series-netflix" to "netflix",
            "series-prime-video" to "prime-video",
            "series-disney-plus" to "disney-plus",
            "series-hbo-max" to "max",
            "series-apple-tv" to "apple-tv-plus",
            "series-globoplay" to "globoplay",
            "series-star-plus" to "star-plus",
            "series-paramount-plus" to "paramount-plus",
            "series-discovery-plus" to "discovery-plus",
            "series-crunchyroll" to "crunchyroll",
            "series-brasil-paralelo" to "brasil-paralelo"
        ).forEach { (key, value) ->
            put(key, Route(Destination.ProviderSeries(value), ContentType.SERIES))
        }

        listOf(
            "live-open", "live-closed", "live-globo", "live-sbt", "live-record", "live-band",
            "live-redetv", "live-cazetv", "live-fazenda-18", "sports-football", "sports-channels",
            "sports-sportv", "sports-espn", "sports-premiere", "sports-combate", "sports-nba"
        ).forEach { section(it, type = ContentType.LIVE) }

        put("today_games", Route(Destination.TodayGames))

        // These routes have no type filter and only set the unified anime catalog flag.
        listOf(
            "anime-launches", "anime-classics", "anime-action", "anime-adventure",
            "anime-comedy", "anime-romance", "anime-fiction-fantasy", "anime-suspense", "anime-isekai"
        ).forEach { section(it, requiresUnifiedAnimeCatalog = true) }

        listOf(
            "dorama-launches", "dorama-popular", "dorama-romance", "dorama-romcom",
            "dorama-action-suspense", "dorama-historical", "dorama-fantasy",
            "dorama-slice-of-life", "dorama-drama", "kids-launches", "kids-top-rated",
            "kids-cartoons", "kids-educational", "kids-toddlers", "kids-adventure",
            "kids-comedy", "kids-fantasy", "kids-family", "kids-classics"
        ).forEach { section(it) }

        section("kids-movies", type = ContentType.MOVIE)
        section("kids-series", type = ContentType.SERIES)
    }

    /**
     * Removing the prefix first makes this idempotent: "horror" and "menu:horror" both give
     * "menu:horror".
     */
    fun navigationKey(uiKey: String): String = PREFIX + uiKey.removePrefix(PREFIX)

    /**
     * A key without the prefix, such as bare "horror", resolves to null, as does an unknown key.
     */
    fun resolve(navigationKey: String): Route? {
        return navigationKey.takeIf { it.startsWith(PREFIX) }
            ?.removePrefix(PREFIX)
            ?.let { routes[it] }
    }
}
