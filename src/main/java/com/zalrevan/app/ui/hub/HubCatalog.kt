/*
 * Holds a fixed, hard-coded catalog of content hubs for the app's navigation: a drawer list of hub
 * entries and, for each hub key, a spec with a title, subtitle, hero image and a list of actions.
 * Both collections are built once, on first access to the object, and are read-only afterwards, so
 * every caller sees the same data. The two collections are linked only by their string keys: a
 * drawer entry's key is what spec() looks up, and each of the ten drawer keys has a matching spec.
 * Each action pairs two display strings with a lowercase slug, an icon drawable, an art drawable
 * and a hex color string.
 */
package com.zalrevan.app.ui.hub

import com.zalrevan.app.R
import com.zalrevan.app.adapter.DrawerHubItem

/**
 * As a Kotlin object, this is initialized lazily on the first access to any member, and JVM class
 * initialization runs that step once even under concurrent access. drawerItems is built before
 * specs because of declaration order, though neither reads the other. Since specs comes from
 * associateBy, two HubSpec entries with the same key would not both survive: the later value
 * replaces the earlier one, while the map keeps the first entry's position. Every key in the spec
 * list is currently distinct, so all ten hubs are present.
 */
object HubCatalog {
    /**
     * Drawer entries in list order: movies, series, live, sports, animes, doramas, kids, then
     * dramas, documentaries and religious. Each entry is a key, a Portuguese label and a drawable
     * id. The key must match a HubSpec key exactly for spec() to return content. A new hub needs
     * an entry both here and in specs, because neither list is derived from the other. The last
     * three entries reuse the topdark drawables that their specs also use as heroDrawable, while
     * the first seven use separate drawer_card images.
     */
    val drawerItems: List<DrawerHubItem> = listOf(
        DrawerHubItem("movies", "Filmes", R.drawable.drawer_card_movies),
        DrawerHubItem("series", "Séries", R.drawable.drawer_card_series),
        DrawerHubItem("live", "TV Ao Vivo", R.drawable.drawer_card_live),
        DrawerHubItem("sports", "Esportes", R.drawable.drawer_card_sports),
        DrawerHubItem("animes", "Animes", R.drawable.drawer_card_animes),
        DrawerHubItem("doramas", "Doramas", R.drawable.drawer_card_doramas),
        DrawerHubItem("kids", "Infantil", R.drawable.drawer_card_kids),
        DrawerHubItem("dramas", "Dramas", R.drawable.topdark_dramas),
        DrawerHubItem("documentaries", "Documentários", R.drawable.topdark_documentaries),
        DrawerHubItem("religious", "Religiosos", R.drawable.topdark_religious)
    )

    // Insertion order is kept, so getAll() returns the hubs in this order.
    private val specs: Map<String, HubSpec> = listOf(
        HubSpec(
            key = "dramas",
            title = "Dramas",
            subtitle = "Drama Shorts e séries turcas",
            heroDrawable = R.drawable.topdark_dramas,
            actions = listOf(
                HubAction("Drama Shorts", "Histórias em episódios curtos", "drama-shorts", android.R.drawable.ic_media_play, R.drawable.topdark_dramas, "#BA64FF"),
                HubAction("Séries turcas", "Dramas e histórias da Turquia", "dramas-turcas", android.R.drawable.ic_media_play, R.drawable.topdark_dramas, "#BA64FF")
            )
        ),
        HubSpec(
            key = "documentaries",
            title = "Documentários",
            subtitle = "Histórias reais e descobertas",
            heroDrawable = R.drawable.topdark_documentaries,
            actions = listOf(
                HubAction("Filmes documentários", "Histórias reais em longa-metragem", "documentary-movies", android.R.drawable.ic_media_play, R.drawable.topdark_documentaries, "#BA64FF"),
                HubAction("Séries documentais", "Explore histórias em episódios", "documentary-series", android.R.drawable.ic_media_play, R.drawable.topdark_documentaries, "#BA64FF")
            )
        ),
        HubSpec(
            key = "religious",
            title = "Religiosos",
            subtitle = "Fé, esperança e inspiração",
            heroDrawable = R.drawable.topdark_religious,
            actions = listOf(
                HubAction("Filmes religiosos", "Fé, esperança e inspiração", "religious", android.R.drawable.ic_media_play, R.drawable.topdark_religious, "#BA64FF")
            )
        ),
        HubSpec(
            key = "movies",
            title = "Filmes",
            subtitle = "Explore nosso catálogo de filmes completo",
            heroDrawable = R.drawable.hub_v3_movies_hero,
            actions = listOf(
                HubAction("Lançamentos", "Filmes recém adicionados", "launches", R.drawable.hub_v3_movies_01_icon, R.drawable.hub_v3_movies_01_art, "#BC36FF"),
                HubAction("Lançamentos Legendados", "Os mais recentes com legenda", "launches-subtitled", R.drawable.hub_v3_movies_02_icon, R.drawable.hub_v3_movies_02_art, "#F44368"),
                HubAction("Marvel", "Filmes do universo Marvel", "marvel", R.drawable.hub_v3_movies_03_icon, R.drawable.hub_v3_movies_03_art, "#FF345C"),
                HubAction("DC", "Filmes do universo DC", "dc", R.drawable.hub_v3_movies_04_icon, R.drawable.hub_v3_movies_04_art, "#12C5FF"),
                HubAction("Ação & Aventura", "Muita adrenalina", "action-adventure", R.drawable.hub_v3_movies_05_icon, R.drawable.hub_v3_movies_05_art, "#FF9F2C"),
                HubAction("Comédia", "Filmes para se divertir", "comedy", R.drawable.hub_v3_movies_06_icon, R.drawable.hub_v3_movies_06_art, "#FFD34B"),
                HubAction("Suspense", "Mistério e tensão", "suspense-thriller-crime", R.drawable.hub_v3_movies_07_icon, R.drawable.hub_v3_movies_07_art, "#BCC4F5"),
                HubAction("Terror", "Os mais assustadores", "horror", R.drawable.hub_v3_movies_08_icon, R.drawable.hub_v3_movies_08_art, "#FF2859"),
                HubAction("Ficção & Fantasia", "Mundos incríveis", "fiction-fantasy", R.drawable.hub_v3_movies_09_icon, R.drawable.hub_v3_movies_09_art, "#AD35FF"),
                HubAction("Animação & Família", "Para todas as idades", "animation-family", R.drawable.hub_v3_movies_10_icon, R.drawable.hub_v3_movies_10_art, "#FFA73D"),
                HubAction("Romance", "Histórias que emocionam", "romance", R.drawable.hub_v3_movies_11_icon, R.drawable.hub_v3_movies_11_art, "#FF3EC2"),
                HubAction("Documentários", "Histórias da vida real", "documentaries", R.drawable.hub_v3_movies_12_icon, R.drawable.hub_v3_movies_12_art, "#7396FF"),
                HubAction("Religiosos", "Fé, esperança e inspiração", "religious", R.drawable.hub_v3_movies_13_icon, R.drawable.hub_v3_movies_13_art, "#BA64FF")
            )
        ),
        HubSpec(
            key = "series",
            title = "Séries",
            subtitle = "As melhores séries do momento",
            heroDrawable = R.drawable.hub_v3_series_hero,
            actions = listOf(
                HubAction("Lançamentos", "Séries recém adicionadas", "series-launches", R.drawable.hub_v3_series_01_icon, R.drawable.hub_v3_series_01_art, "#BB35FF"),
                HubAction("Netflix", "Séries do catálogo Netflix", "series-netflix", R.drawable.hub_v3_series_03_icon, R.drawable.hub_v3_series_03_art, "#FF2445"),
                HubAction("Prime Video", "Séries do catálogo Prime Video", "series-prime-video", R.drawable.hub_v3_series_04_icon, R.drawable.hub_v3_series_04_art, "#12CFFF"),
                HubAction("Disney+", "Séries do catálogo Disney+", "series-disney-plus", R.drawable.hub_v3_series_05_icon, R.drawable.hub_v3_series_05_art, "#5A99FF"),
                HubAction("HBO Max", "Séries do catálogo HBO Max", "series-hbo-max", R.drawable.hub_v3_series_06_icon, R.drawable.hub_v3_series_06_art, "#A933FF"),
                HubAction("Apple TV+", "Séries do catálogo Apple TV+", "series-apple-tv", R.drawable.hub_v3_series_07_icon, R.drawable.hub_v3_series_07_art, "#81D65A"),
                HubAction("Globoplay", "Séries do catálogo Globoplay", "series-globoplay", R.drawable.hub_v3_series_08_icon, R.drawable.hub_v3_series_08_art, "#FF9D36"),
                HubAction("Star+", "Séries do catálogo Star+", "series-star-plus", R.drawable.hub_v3_series_09_icon, R.drawable.hub_v3_series_09_art, "#CE42FF"),
                HubAction("Paramount+", "Séries do catálogo Paramount+", "series-paramount-plus", R.drawable.streaming_card_paramount_plus, R.drawable.streaming_card_paramount_plus, "#368BFF"),
                HubAction("Discovery+", "Séries do catálogo Discovery+", "series-discovery-plus", R.drawable.streaming_card_discovery_plus, R.drawable.streaming_card_discovery_plus, "#BC53FF"),
                HubAction("Crunchyroll", "Séries do catálogo Crunchyroll", "series-crunchyroll", R.drawable.streaming_card_crunchyroll, R.drawable.streaming_card_crunchyroll, "#FF942C"),
                HubAction("Brasil Paralelo", "Séries do catálogo Brasil Paralelo", "series-brasil-paralelo", R.drawable.streaming_card_brasil_paralelo, R.drawable.streaming_card_brasil_paralelo, "#779EE4"),
                HubAction("Outras Séries", "Mais conteúdos de séries", "series-other", R.drawable.hub_v3_series_12_icon, R.drawable.hub_v3_series_12_art, "#30DCFF")
            )
        ),
        HubSpec(
            key = "live",
            title = "TV Ao Vivo",
            subtitle = "Canais abertos, fechados do Brasil e do mundo",
            heroDrawable = R.drawable.hub_v3_live_hero,
            actions = listOf(
                HubAction("Canais Abertos", "Canais gratuitos do Brasil", "live-open", R.drawable.hub_v3_live_01_icon, R.drawable.hub_v3_live_01_art, "#CC3EFF"),
                HubAction("Canais Fechados", "Canais de TV por assinatura", "live-closed", R.drawable.hub_v3_live_02_icon, R.drawable.hub_v3_live_02_art, "#A232FF"),
                HubAction("Globo", "Todos os canais Globo", "live-globo", R.drawable.hub_v3_live_03_icon, R.drawable.hub_v3_live_03_art, "#25CFFF"),
                HubAction("SBT", "Todos os canais SBT", "live-sbt", R.drawable.hub_v3_live_04_icon, R.drawable.hub_v3_live_04_art, "#FFB53A"),
                HubAction("Record", "Todos os canais Record", "live-record", R.drawable.hub_v3_live_05_icon, R.drawable.hub_v3_live_05_art, "#C9D0EC"),
                HubAction("Band", "Todos os canais Band", "live-band", R.drawable.hub_v3_live_06_icon, R.drawable.hub_v3_live_06_art, "#23D4BE"),
                HubAction("RedeTV!", "Todos os canais RedeTV!", "live-redetv", R.drawable.hub_v3_live_07_icon, R.drawable.hub_v3_live_07_art, "#25C8FF"),
                HubAction("Cazé TV", "Esportes, games e variedades", "live-cazetv", R.drawable.hub_v3_live_08_icon, R.drawable.hub_v3_live_08_art, "#FFCF31"),
                HubAction("A Fazenda 18", "Acompanhe 24 horas", "live-fazenda-18", R.drawable.hub_v3_live_09_icon, R.drawable.hub_v3_live_09_art, "#FF325B")
            )
        ),
        HubSpec(
            key = "sports",
            title = "Esportes",
            subtitle = "Futebol, lutas, esportes ao vivo e muito mais",
            heroDrawable = R.drawable.hub_v3_sports_hero,
            actions = listOf(
                HubAction("Futebol", "Campeonatos do Brasil e do Mundo", "sports-football", R.drawable.hub_v3_sports_01_icon, R.drawable.hub_v3_sports_01_art, "#71EE38"),
                HubAction("Canais de Esportes", "Canais esportivos 24 horas", "sports-channels", R.drawable.hub_v3_sports_02_icon, R.drawable.hub_v3_sports_02_art, "#21C5FF"),
                HubAction("SporTV", "Canais SporTV 1, 2, 3 e mais", "sports-sportv", R.drawable.hub_v3_sports_03_icon, R.drawable.hub_v3_sports_03_art, "#8E45FF"),
                HubAction("ESPN", "Canais ESPN e ESPN Extra", "sports-espn", R.drawable.hub_v3_sports_04_icon, R.drawable.hub_v3_sports_04_art, "#FF365D"),
                HubAction("Premiere", "Todos os canais Premiere", "sports-premiere", R.drawable.hub_v3_sports_05_icon, R.drawable.hub_v3_sports_05_art, "#43E697"),
                HubAction("Combate", "Lutas, UFC, MMA e eventos", "sports-combate", R.drawable.hub_v3_sports_07_icon, R.drawable.hub_v3_sports_07_art, "#FF3557"),
                HubAction("NBA TV", "Jogos da NBA e basquete", "sports-nba", R.drawable.hub_v3_sports_08_icon, R.drawable.hub_v3_sports_08_art, "#23C7FF"),
                HubAction("Jogos do Dia", "Principais eventos ao vivo", "today_games", R.drawable.hub_v3_sports_09_icon, R.drawable.hub_v3_sports_09_art, "#BA38FF")
            )
        ),
        HubSpec(
            key = "animes",
            title = "Animes",
            subtitle = "Clássicos, lançamentos e muito mais",
            heroDrawable = R.drawable.hub_v3_animes_hero,
            actions = listOf(
                HubAction("Lançamentos", "Animes mais recentes", "anime-launches", R.drawable.hub_v3_animes_01_icon, R.drawable.hub_v3_animes_01_art, "#C93AFF"),
                HubAction("Clássicos", "Os animes que marcaram gerações", "anime-classics", R.drawable.hub_v3_animes_02_icon, R.drawable.hub_v3_animes_02_art, "#FFAE38"),
                HubAction("Ação", "Batalhas épicas e muita adrenalina", "anime-action", R.drawable.hub_v3_animes_03_icon, R.drawable.hub_v3_animes_03_art, "#FF315C"),
                HubAction("Aventura", "Grandes jornadas e novos mundos", "anime-adventure", R.drawable.hub_v3_animes_04_icon, R.drawable.hub_v3_animes_04_art, "#14BFFF"),
                HubAction("Comédia", "Diversão do início ao fim", "anime-comedy", R.drawable.hub_v3_animes_05_icon, R.drawable.hub_v3_animes_05_art, "#FFD239"),
                HubAction("Romance", "Histórias que emocionam", "anime-romance", R.drawable.hub_v3_animes_06_icon, R.drawable.hub_v3_animes_06_art, "#FF42BE"),
                HubAction("Fantasia", "Mundos mágicos e extraordinários", "anime-fiction-fantasy", R.drawable.hub_v3_animes_07_icon, R.drawable.hub_v3_animes_07_art, "#B843FF"),
                HubAction("Suspense", "Mistério e tensão", "anime-suspense", R.drawable.hub_v3_animes_09_icon, R.drawable.hub_v3_animes_09_art, "#21E0C7"),
                HubAction("Isekai", "Em outros mundos", "anime-isekai", R.drawable.hub_v3_animes_10_icon, R.drawable.hub_v3_animes_10_art, "#20BDFF")
            )
        ),
        HubSpec(
            key = "doramas",
            title = "Doramas",
            subtitle = "Histórias que emocionam e conquistam o mundo",
            heroDrawable = R.drawable.hub_v3_doramas_hero,
            actions = listOf(
                HubAction("Lançamentos", "Doramas mais recentes", "dorama-launches", R.drawable.hub_v3_doramas_01_icon, R.drawable.hub_v3_doramas_01_art, "#CE49FF"),
                HubAction("Mais Populares", "Os doramas que todo mundo ama", "dorama-popular", R.drawable.hub_v3_doramas_02_icon, R.drawable.hub_v3_doramas_02_art, "#FFC753"),
                HubAction("Romance", "Histórias de amor inesquecíveis", "dorama-romance", R.drawable.hub_v3_doramas_03_icon, R.drawable.hub_v3_doramas_03_art, "#FF46B7"),
                HubAction("Comédia Romântica", "Leve, divertido e emocionante", "dorama-romcom", R.drawable.hub_v3_doramas_04_icon, R.drawable.hub_v3_doramas_04_art, "#FFA84A"),
                HubAction("Ação & Suspense", "Mistério, investigação e adrenalina", "dorama-action-suspense", R.drawable.hub_v3_doramas_05_icon, R.drawable.hub_v3_doramas_05_art, "#37D5FF"),
                HubAction("Históricos", "Viagens no tempo e grandes histórias", "dorama-historical", R.drawable.hub_v3_doramas_06_icon, R.drawable.hub_v3_doramas_06_art, "#FF458F"),
                HubAction("Fantasia", "Mundos mágicos e lendas", "dorama-fantasy", R.drawable.hub_v3_doramas_07_icon, R.drawable.hub_v3_doramas_07_art, "#BE54FF"),
                HubAction("Slice of Life", "Histórias do dia a dia", "dorama-slice-of-life", R.drawable.hub_v3_doramas_08_icon, R.drawable.hub_v3_doramas_08_art, "#26DAC8"),
                HubAction("Drama", "Histórias intensas e emocionantes", "dorama-drama", R.drawable.hub_v3_doramas_09_icon, R.drawable.hub_v3_doramas_09_art, "#FF44AA")
            )
        ),
        HubSpec(
            key = "kids",
            title = "Infantil",
            subtitle = "Diversão segura para toda a família",
            heroDrawable = R.drawable.hub_v3_kids_hero,
            actions = listOf(
                HubAction("Lançamentos", "Novidades para a molecada", "kids-launches", R.drawable.hub_v3_kids_01_icon, R.drawable.hub_v3_kids_01_art, "#FFD642"),
                HubAction("Mais Bem Avaliados", "Histórias favoritas de toda a família", "kids-top-rated", android.R.drawable.btn_star_big_on, R.drawable.hub_v3_kids_12_art, "#B548FF"),
                HubAction("Desenhos", "Os desenhos que eles amam", "kids-cartoons", R.drawable.hub_v3_kids_02_icon, R.drawable.hub_v3_kids_02_art, "#C24BFF"),
                HubAction("Filmes Infantis", "Grandes aventuras para toda a família", "kids-movies", R.drawable.hub_v3_kids_03_icon, R.drawable.hub_v3_kids_03_art, "#FF425E"),
                HubAction("Séries Infantis", "Séries divertidas e educativas", "kids-series", R.drawable.hub_v3_kids_04_icon, R.drawable.hub_v3_kids_04_art, "#25D1FF"),
                HubAction("Educativos", "Aprender também é divertido", "kids-educational", R.drawable.hub_v3_kids_05_icon, R.drawable.hub_v3_kids_05_art, "#37E779"),
                HubAction("Para os Pequenos", "Conteúdos especiais para os mais novos", "kids-toddlers", R.drawable.hub_v3_kids_06_icon, R.drawable.hub_v3_kids_06_art, "#FFD149"),
                HubAction("Aventura", "Explorando novos mundos", "kids-adventure", R.drawable.hub_v3_kids_07_icon, R.drawable.hub_v3_kids_07_art, "#2AC6FF"),
                HubAction("Comédia", "Risadas garantidas", "kids-comedy", R.drawable.hub_v3_kids_08_icon, R.drawable.hub_v3_kids_08_art, "#FF499F"),
                HubAction("Fantasia", "Mundos mágicos e histórias incríveis", "kids-fantasy", R.drawable.hub_v3_kids_09_icon, R.drawable.hub_v3_kids_09_art, "#BF4DFF"),
                HubAction("Família", "Histórias que unem gerações", "kids-family", R.drawable.hub_v3_kids_10_icon, R.drawable.hub_v3_kids_10_art, "#FF628C"),
                HubAction("Clássicos", "Os personagens que marcaram gerações", "kids-classics", R.drawable.hub_v3_kids_11_icon, R.drawable.hub_v3_kids_11_art, "#FFD44E")
            )
        )
    ).associateBy { it.key }

    /**
     * Builds a new list from the map's values on every read, so each access copies ten references
     * and callers never share a list instance. The order is the specs declaration order, which
     * starts with dramas, documentaries, religious and movies. It therefore differs from
     * drawerItems, which starts with movies, series and live, so pairing the two lists by index
     * would mismatch hubs, while pairing them by key lines them up. If a duplicate key were ever
     * added, this list would hold only one spec for it.
     */
    val all: List<HubSpec>
        get() = specs.values.toList()

    /**
     * Looks a hub up by exact, case-sensitive key. A null key short-circuits through ?.let and
     * returns null without touching the map. An unknown key such as "Movies" also returns null, so
     * callers handle null in both cases. For example, spec("kids") returns the Infantil spec with
     * twelve actions, and spec(null) returns null. Only hub keys match here, not action slugs:
     * "drama-shorts" finds nothing. However, "religious" and "documentaries" are both hub keys and
     * slugs of actions inside the movies hub.
     */
    fun spec(key: String?): HubSpec? = key?.let { specs[it] }
}
