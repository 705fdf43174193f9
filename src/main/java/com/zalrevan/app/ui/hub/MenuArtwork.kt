/*
 * Maps category and section keys to Region values, each a drawable resource plus a pixel rectangle
 * to crop from it. The three lookups, hero, row and drawer, each try a full-frame standalone image
 * first when the caller is not asking for an icon. After that they try hand-placed special-case
 * crops, and last they compute a crop from a category contact sheet whose row bands are listed per
 * category. Every table is built once inside the object and never changes, so calls need no setup
 * and may come in any order. Each lookup returns null, or the drawer fallback, when no table knows
 * the key.
 */
package com.zalrevan.app.ui.hub

import android.graphics.Rect
import com.zalrevan.app.R

object MenuArtwork {
    /**
     * Coordinates are the left, top, right and bottom edges in the resource's pixels, not a width
     * and height. For example, the movies sheet hero 392,108,934,311 is 542 pixels wide and 203
     * tall.
     */
    data class Region(val resource: Int, val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * rows and keys are parallel lists, so keys[i] is drawn in the vertical band rows[i], given as
     * (top, bottom). Their sizes must match: a key without a band would make row() throw on
     * rows[index]. hero is the crop for the category's header area.
     */
    private data class Sheet(val resource: Int, val rows: List<Pair<Int, Int>>, val keys: List<String>, val hero: Rect)

    /**
     * Turns the vararg pairs into a List so each table entry stays on one line.
     */
    private fun rows(vararg ranges: Pair<Int, Int>) = ranges.toList()

    /**
     * Bands grow down each sheet in the same order as the key list. A section such as live-cazetv
     * may appear in several sheets because row() searches only the sheet for the given category
     * key.
     */
    private val sheets = mapOf(
        "movies" to Sheet(R.drawable.approved_menu_movies, rows(320 to 420, 430 to 530, 540 to 639, 649 to 749, 760 to 860, 871 to 971, 982 to 1083, 1095 to 1196, 1207 to 1310, 1322 to 1426, 1438 to 1543), listOf("launches", "launches-subtitled", "marvel", "dc", "animation-family", "comedy", "action-adventure", "suspense-thriller-crime", "horror", "romance", "fiction-fantasy"), Rect(392, 108, 934, 311)),
        "series" to Sheet(R.drawable.approved_menu_series, rows(352 to 457, 470 to 575, 587 to 692, 706 to 810, 822 to 928, 941 to 1048, 1062 to 1170, 1184 to 1292, 1305 to 1412, 1426 to 1533), listOf("series-launches", "series-netflix", "series-prime-video", "series-disney-plus", "series-hbo-max", "series-paramount-plus", "series-apple-tv", "series-globoplay", "series-star-plus", "series-other"), Rect(405, 108, 936, 343)),
        "live" to Sheet(R.drawable.approved_menu_live, rows(382 to 496, 512 to 628, 643 to 759, 775 to 891, 906 to 1021, 1037 to 1153, 1167 to 1284, 1300 to 1418, 1432 to 1563), listOf("live-open", "live-closed", "live-globo", "live-sbt", "live-record", "live-band", "live-redetv", "live-cazetv", "live-fazenda-18"), Rect(539, 113, 936, 374)),
        "sports" to Sheet(R.drawable.approved_menu_sports, rows(367 to 480, 498 to 613, 630 to 746, 764 to 879, 895 to 1011, 1029 to 1145, 1162 to 1279, 1299 to 1424, 1443 to 1568), listOf("sports-football", "sports-channels", "sports-sportv", "sports-espn", "sports-premiere", "sports-combate", "sports-nba", "live-cazetv", "today_games"), Rect(483, 111, 934, 359)),
        "animes" to Sheet(R.drawable.approved_menu_animes, rows(388 to 502, 516 to 632, 646 to 761, 776 to 891, 905 to 1020, 1035 to 1150, 1165 to 1280, 1294 to 1409, 1424 to 1548), listOf("anime-launches", "anime-classics", "anime-action", "anime-adventure", "anime-comedy", "anime-romance", "anime-fiction-fantasy", "anime-suspense", "anime-isekai"), Rect(507, 132, 934, 378)),
        "doramas" to Sheet(R.drawable.approved_menu_doramas, rows(400 to 505, 520 to 626, 642 to 748, 765 to 872, 888 to 995, 1013 to 1121, 1145 to 1257, 1277 to 1388, 1407 to 1516), listOf("dorama-launches", "dorama-popular", "dorama-romance", "dorama-romcom", "dorama-action-suspense", "dorama-historical", "dorama-fantasy", "dorama-slice-of-life", "dorama-drama"), Rect(493, 113, 934, 390)),
        "kids" to Sheet(R.drawable.approved_menu_kids, rows(331 to 421, 432 to 523, 534 to 633, 646 to 745, 757 to 855, 869 to 965, 978 to 1074, 1087 to 1182, 1194 to 1291, 1304 to 1399, 1412 to 1504, 1519 to 1616), listOf("kids-launches", "kids-cartoons", "kids-movies", "kids-series", "kids-educational", "kids-toddlers", "kids-adventure", "kids-comedy", "kids-fantasy", "kids-family", "kids-classics", "kids-top-rated"), Rect(431, 115, 934, 322)),
    )

    /**
     * These are full 2172x724 frames. They win over sheet heroes in hero(), and over the drawer
     * crops in drawer() when icon is false. They also cover categories with no sheet, such as
     * dramas, documentaries and religious.
     */
    private val visualHeroes = mapOf(
        "animes" to Region(R.drawable.visual_menu_animes, 0, 0, 2172, 724),
        "documentaries" to Region(R.drawable.visual_menu_documentaries, 0, 0, 2172, 724),
        "doramas" to Region(R.drawable.visual_menu_doramas, 0, 0, 2172, 724),
        "dramas" to Region(R.drawable.visual_menu_dramas, 0, 0, 2172, 724),
        "kids" to Region(R.drawable.visual_menu_kids, 0, 0, 2172, 724),
        "live" to Region(R.drawable.visual_menu_live, 0, 0, 2172, 724),
        "movies" to Region(R.drawable.visual_menu_movies, 0, 0, 2172, 724),
        "religious" to Region(R.drawable.visual_menu_religious, 0, 0, 2172, 724),
        "series" to Region(R.drawable.visual_menu_series, 0, 0, 2172, 724),
        "sports" to Region(R.drawable.visual_menu_sports, 0, 0, 2172, 724),
    )

    /**
     * This map is keyed by section alone and ignores the category. Any category asking for the
     * same non-icon section therefore gets the same full-frame image.
     */
    private val visualRows = mapOf(
        "action-adventure" to Region(R.drawable.visual_sub_action_adventure, 0, 0, 2172, 724),
        "animation-family" to Region(R.drawable.visual_sub_animation_family, 0, 0, 2172, 724),
        "anime-action" to Region(R.drawable.visual_sub_anime_action, 0, 0, 2172, 724),
        "anime-adventure" to Region(R.drawable.visual_sub_anime_adventure, 0, 0, 2172, 724),
        "anime-classics" to Region(R.drawable.visual_sub_anime_classics, 0, 0, 2172, 724),
        "anime-comedy" to Region(R.drawable.visual_sub_anime_comedy, 0, 0, 2172, 724),
        "anime-fiction-fantasy" to Region(R.drawable.visual_sub_anime_fiction_fantasy, 0, 0, 2172, 724),
        "anime-isekai" to Region(R.drawable.visual_sub_anime_isekai, 0, 0, 2172, 724),
        "anime-launches" to Region(R.drawable.visual_sub_anime_launches, 0, 0, 2172, 724),
        "anime-romance" to Region(R.drawable.visual_sub_anime_romance, 0, 0, 2172, 724),
        "anime-suspense" to Region(R.drawable.visual_sub_anime_suspense, 0, 0, 2172, 724),
        "comedy" to Region(R.drawable.visual_sub_comedy, 0, 0, 2172, 724),
        "dc" to Region(R.drawable.visual_sub_dc, 0, 0, 2172, 724),
        "documentaries" to Region(R.drawable.visual_sub_documentaries, 0, 0, 2172, 724),
        "documentary-movies" to Region(R.drawable.visual_sub_documentary_movies, 0, 0, 2172, 724),
        "documentary-series" to Region(R.drawable.visual_sub_documentary_series, 0, 0, 2172, 724),
        "dorama-action-suspense" to Region(R.drawable.visual_sub_dorama_action_suspense, 0, 0, 2172, 724),
        "dorama-drama" to Region(R.drawable.visual_sub_dorama_drama, 0, 0, 2172, 724),
        "dorama-fantasy" to Region(R.drawable.visual_sub_dorama_fantasy, 0, 0, 2172, 724),
        "dorama-historical" to Region(R.drawable.visual_sub_dorama_historical, 0, 0, 2172, 724),
        "dorama-launches" to Region(R.drawable.visual_sub_dorama_launches, 0, 0, 2172, 724),
        "dorama-popular" to Region(R.drawable.visual_sub_dorama_popular, 0, 0, 2172, 724),
        "dorama-romance" to Region(R.drawable.visual_sub_dorama_romance, 0, 0, 2172, 724),
        "dorama-romcom" to Region(R.drawable.visual_sub_dorama_romcom, 0, 0, 2172, 724),
        "dorama-slice-of-life" to Region(R.drawable.visual_sub_dorama_slice_of_life, 0, 0, 2172, 724),
        "drama-shorts" to Region(R.drawable.visual_sub_drama_shorts, 0, 0, 2172, 724),
        "dramas-turcas" to Region(R.drawable.visual_sub_dramas_turcas, 0, 0, 2172, 724),
        "fiction-fantasy" to Region(R.drawable.visual_sub_fiction_fantasy, 0, 0, 2172, 724),
        "horror" to Region(R.drawable.visual_sub_horror, 0, 0, 2172, 724),
        "kids-adventure" to Region(R.drawable.visual_sub_kids_adventure, 0, 0, 2172, 724),
        "kids-cartoons" to Region(R.drawable.visual_sub_kids_cartoons, 0, 0, 2172, 724),
        "kids-classics" to Region(R.drawable.visual_sub_kids_classics, 0, 0, 2172, 724),
        "kids-comedy" to Region(R.drawable.visual_sub_kids_comedy, 0, 0, 2172, 724),
        "kids-educational" to Region(R.drawable.visual_sub_kids_educational, 0, 0, 2172, 724),
        "kids-family" to Region(R.drawable.visual_sub_kids_family, 0, 0, 2172, 724),
        "kids-fantasy" to Region(R.drawable.visual_sub_kids_fantasy, 0, 0, 2172, 724),
        "kids-launches" to Region(R.drawable.visual_sub_kids_launches, 0, 0, 2172, 724),
        "kids-movies" to Region(R.drawable.visual_sub_kids_movies, 0, 0, 2172, 724),
        "kids-series" to Region(R.drawable.visual_sub_kids_series, 0, 0, 2172, 724),
        "kids-toddlers" to Region(R.drawable.visual_sub_kids_toddlers, 0, 0, 2172, 724),
        "kids-top-rated" to Region(R.drawable.visual_sub_kids_top_rated, 0, 0, 2172, 724),
        "launches-subtitled" to Region(R.drawable.visual_sub_launches_subtitled, 0, 0, 2172, 724),
        "launches" to Region(R.drawable.visual_sub_launches, 0, 0, 2172, 724),
        "marvel" to Region(R.drawable.visual_sub_marvel, 0, 0, 2172, 724),
        "religious" to Region(R.drawable.visual_sub_religious, 0, 0, 2172, 724),
        "romance" to Region(R.drawable.visual_sub_romance, 0, 0, 2172, 724),
        "series-apple-tv" to Region(R.drawable.visual_sub_series_apple_tv, 0, 0, 2172, 724),
        "series-brasil-paralelo" to Region(R.drawable.visual_sub_series_brasil_paralelo, 0, 0, 2172, 724),
        "series-crunchyroll" to Region(R.drawable.visual_sub_series_crunchyroll, 0, 0, 2172, 724),
        "series-discovery-plus" to Region(R.drawable.visual_sub_series_discovery_plus, 0, 0, 2172, 724),
        "series-disney-plus" to Region(R.drawable.visual_sub_series_disney_plus, 0, 0, 2172, 724),
        "series-globoplay" to Region(R.drawable.visual_sub_series_globoplay, 0, 0, 2172, 724),
        "series-hbo-max" to Region(R.drawable.visual_sub_series_hbo_max, 0, 0, 2172, 724),
        "series-launches" to Region(R.drawable.visual_sub_series_launches, 0, 0, 2172, 724),
        "series-netflix" to Region(R.drawable.visual_sub_series_netflix, 0, 0, 2172, 724),
        "series-other" to Region(R.drawable.visual_sub_series_other, 0, 0, 2172, 724),
        "series-paramount-plus" to Region(R.drawable.visual_sub_series_paramount_plus, 0, 0, 2172, 724),
        "series-prime-video" to Region(R.drawable.visual_sub_series_prime_video, 0, 0, 2172, 724),
        "series-star-plus" to Region(R.drawable.visual_sub_series_star_plus, 0, 0, 2172, 724),
        "sports-channels" to Region(R.drawable.visual_sub_sports_channels, 0, 0, 2172, 724),
        "sports-combate" to Region(R.drawable.visual_sub_sports_combate, 0, 0, 2172, 724),
        "sports-espn" to Region(R.drawable.visual_sub_sports_espn, 0, 0, 2172, 724),
        "sports-football" to Region(R.drawable.visual_sub_sports_football, 0, 0, 2172, 724),
        "sports-nba" to Region(R.drawable.visual_sub_sports_nba, 0, 0, 2172, 724),
        "sports-premiere" to Region(R.drawable.visual_sub_sports_premiere, 0, 0, 2172, 724),
        "sports-sportv" to Region(R.drawable.visual_sub_sports_sportv, 0, 0, 2172, 724),
        "suspense-thriller-crime" to Region(R.drawable.visual_sub_suspense_thriller_crime, 0, 0, 2172, 724),
        "today_games" to Region(R.drawable.visual_sub_today_games, 0, 0, 2172, 724),
    )

    /**
     * Tries the standalone hero image first. Otherwise it builds a Region from the category
     * sheet's hero Rect, and it yields null when neither map holds the key.
     */
    fun hero(key: String): Region? = visualHeroes[key] ?: sheets[key]?.let {
        // The private Rect is copied field by field into the public Region type, so callers never
        // see Sheet.
        Region(it.resource, it.hero.left, it.hero.top, it.hero.right, it.hero.bottom)
    }

    /**
     * Checks run in a fixed order: the standalone section image (non-icon only), then the fixed
     * key/section special cases, then the crop computed from the category sheet. Icon requests
     * skip the first step entirely.
     */
    fun row(key: String, section: String, icon: Boolean): Region? {
        // Example: row("movies", "comedy", false) returns visual_sub_comedy in full and never
        // reaches the sheet math.
        if (!icon) visualRows[section]?.let { return it }
        when ("$key/$section") {
            "movies/fiction-fantasy" -> return if (icon)
                // An icon request for this section returns this dedicated crop instead of the band
                // the movies sheet would give for fiction-fantasy.
                Region(R.drawable.hub_v3_movies_09_icon, 47, 29, 149, 122) else
                Region(R.drawable.hub_v3_movies_09_art, 72, 13, 422, 88)
            "movies/documentaries" -> return if (icon)
                // Neither documentaries nor religious is among the movies sheet keys. Without
                // these cases, indexOf would fail and icon requests would return null.
                Region(R.drawable.hub_v3_movies_12_icon, 50, 29, 154, 123) else
                Region(R.drawable.hub_v3_movies_12_art, 82, 22, 422, 88)

            "movies/religious" -> return if (icon)
                // The x-range here is narrower than the other movie icons, 59..135, to fit this
                // artwork.
                Region(R.drawable.hub_v3_movies_13_icon, 59, 29, 135, 123) else
                Region(R.drawable.hub_v3_movies_13_art, 106, 24, 422, 88)
            "series/series-discovery-plus" -> return if (icon)
                // These streaming services have no band in the series sheet, so their icons come
                // from separate card images cropped to the logo area.
                Region(R.drawable.streaming_card_discovery_plus, 91, 104, 185, 210) else
                Region(R.drawable.hub_v3_movies_12_art, 82, 22, 422, 88)

            "series/series-brasil-paralelo" -> return if (icon)
                // The non-icon branch reuses the same art crop as movies/documentaries.
                Region(R.drawable.streaming_card_brasil_paralelo, 53, 94, 214, 211) else
                Region(R.drawable.hub_v3_movies_12_art, 82, 22, 422, 88)

            "series/series-crunchyroll" -> return if (icon)
                // This crop borrows the animes sheet's art column, x 603..824, from its second
                // band, 393..497. That is the same x-range the computed sheet crops use.
                Region(R.drawable.streaming_card_crunchyroll, 51, 110, 177, 247) else
                Region(R.drawable.approved_menu_animes, 603, 393, 824, 497)
        }
        // Otherwise crop the section's row out of the category's contact sheet.
        val sheet = sheets[key] ?: return null
        // indexOf returns -1 when the section does not belong to this category, and that is
        // handled just below.
        val index = sheet.keys.indexOf(section)
        if (index < 0) return null
        // The band at the same index as the section key gives that row's top and bottom y.
        val y = sheet.rows[index]
        // Icons take x 69..181 with 8 pixels trimmed off each band edge, and art takes x 603..824
        // with 5 pixels trimmed. Example: movies/comedy is index 5, band 871..971, so the icon is
        // Region(approved_menu_movies, 69, 879, 181, 963).
        return if (icon) Region(sheet.resource, 69, y.first + 8, 181, y.second - 8)
        else Region(sheet.resource, 603, y.first + 5, 824, y.second - 5)
    }

    /**
     * The icon flag picks the small drawer glyph; otherwise the larger drawer artwork is returned.
     * Unlike hero and row, this never returns null once the fallback below is reached.
     */
    fun drawer(key: String, icon: Boolean): Region? {
        // Non-icon requests take the same full-frame image that hero() would return for the key.
        if (!icon) visualHeroes[key]?.let { return it }

        // These three categories are not on the shared drawer sheet, so each has its own artwork.
        val image = when (key) {
            "dramas" -> R.drawable.topdark_dramas
            "religious" -> R.drawable.topdark_religious
            "documentaries" -> R.drawable.topdark_documentaries
            else -> null
        }
        // Icons come from per-key drawer_final images with their own crop boxes. The else branch
        // of the inner when serves dramas, the only remaining key here. Non-icon requests take the
        // whole 1672x941 topdark image.
        if (image != null) return if (icon) {
            when (key) {
                "documentaries" -> Region(R.drawable.drawer_final_documentaries, 55, 198, 400, 580)
                "religious" -> Region(R.drawable.drawer_final_religious, 70, 212, 360, 545)
                else -> Region(R.drawable.drawer_final_dramas, 45, 245, 405, 542)
            }
        } else Region(image, 0, 0, 1672, 941)
        // Unknown keys fall back to the first drawer entry.
        val order = listOf("movies", "series", "live", "sports", "animes", "doramas", "kids")
        // order and the y list must stay the same length and aligned, since an index into one
        // picks a value from the other. coerceAtLeast turns indexOf's -1 into 0, which gives y
        // 134. Example: "sports" is index 3, so y is 696.
        val y = listOf(134, 319, 507, 696, 883, 1069, 1255)[order.indexOf(key).coerceAtLeast(0)]
        // Each entry is measured from its top y: icons span y+15..y+157 at x 46..190, and art
        // spans y+4..y+164 at x 594..849. For sports that gives an icon
        // Region(approved_menu_drawer, 46, 711, 190, 853).
        return if (icon) Region(R.drawable.approved_menu_drawer, 46, y + 15, 190, y + 157)
        else Region(R.drawable.approved_menu_drawer, 594, y + 4, 849, y + 164)
    }
}
