/*
 * Maps free-form channel titles and optional category names to drawable resource ids for channel
 * cards, and classifies the drawables it returns. Both inputs pass through the same normalize
 * step. The category is checked first against a short brand list. Only when that finds nothing is
 * the title run through a long ordered rule list, where the first match wins. Matching is by whole
 * words, so the order of the rules decides between overlapping brands, and the object holds only
 * immutable regexes and sets, so calls need no particular order.
 */
package com.zalrevan.app.util

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.zalrevan.app.R
import java.text.Normalizer
import java.util.Locale

object ChannelCardArtwork {
    /**
     * Resource ids that isSuppliedArtwork reports as supplied; drawableFor and categoryArtwork
     * return several of them alongside the channel_card and source_logo ids.
     */
    private val suppliedArtwork = setOf(
        R.drawable.supplied_card_band,
        R.drawable.supplied_card_bandnews,
        R.drawable.supplied_card_bis,
        R.drawable.supplied_card_canal_do_boi,
        R.drawable.supplied_card_cartoon_network,
        R.drawable.supplied_card_cartoonito,
        R.drawable.supplied_card_combate,
        R.drawable.supplied_card_tv_cultura,
        R.drawable.supplied_card_discovery_kids,
        R.drawable.supplied_card_espn,
        R.drawable.supplied_card_espn_2,
        R.drawable.supplied_card_jovem_pan,
        R.drawable.supplied_card_futura,
        R.drawable.supplied_card_gazeta,
        R.drawable.supplied_card_globonews,
        R.drawable.supplied_card_globo,
        R.drawable.supplied_card_gloob,
        R.drawable.supplied_card_gnt,
        R.drawable.supplied_card_hbo,
        R.drawable.supplied_card_multishow,
        R.drawable.supplied_card_nba_tv,
        R.drawable.supplied_card_novo_tempo,
        R.drawable.supplied_card_paramount_plus,
        R.drawable.supplied_card_premiere,
        R.drawable.supplied_card_record_news,
        R.drawable.supplied_card_redetv,
        R.drawable.supplied_card_sbt,
        R.drawable.supplied_card_sportv,
        R.drawable.supplied_card_telecine,
        R.drawable.supplied_card_tve,
        R.drawable.supplied_card_viva,
    )

    /**
     * Applied after NFD decomposition, so accented letters lose their combining marks, e.g. "ç"
     * becomes "c" and "ã" becomes "a".
     */
    private val diacritics = Regex("\\p{M}+")
    /**
     * Any run of characters other than lowercase letters, digits, "+" and "&" becomes one space,
     * so "A&E" keeps its "&" and "A-E" becomes "a e".
     */
    private val separators = Regex("[^a-z0-9+&]+")
    /**
     * Strips a quality tag glued to a preceding letter or digit, e.g. "espnhd" becomes "espn ".
     * The negative lookbehind stops a standalone "fhd" from losing its "hd" and leaving a stray
     * "f"; the quality pattern removes such a tag whole.
     */
    private val compactQuality = Regex("(?<=[a-z0-9])(fhd|uhd|h265|hevc|4k|(?<![fu])hd|sd)\\b")
    /**
     * Removes standalone quality tags. "h\s*265" catches "H.265", which the separators step has
     * already turned into "h 265".
     */
    private val quality = Regex("\\b(fhd|uhd|hd|sd|4k|h\\s*265|h265|hevc)\\b")
    /**
     * Forces a single space between a numbered brand and its digit, so "espn2" and "espn   2" both
     * become "espn 2".
     */
    private val numberedBrand = Regex("\\b(espn|sportv|sporttv|premiere)\\s*(?=[0-9])")
    /**
     * Splits a brand glued to a single digit from 1 to 8 into "brand digit".
     */
    private val compactNumber = Regex("\\b(espn|sportv|sporttv|premiere)([1-8])\\b")
    /**
     * Runs after the number passes, which also accept "sporttv", so "sporttv3" ends up as "sportv
     * 3".
     */
    private val sportvSpelling = Regex("\\bsporttv\\b")
    /**
     * Joins a spaced plus onto the word before it, so "paramount +" becomes "paramount+" and
     * "disney + " becomes "disney+".
     */
    private val plusSpacing = Regex("\\s*\\+")
    /**
     * Collapses the spaces left by the removals so the space-padded comparison in has works on
     * single spaces.
     */
    private val spaces = Regex("\\s+")

    /**
     * Returns null when the category matches nothing and the title is null or normalizes to blank.
     * For example, "HD" lowercases to "hd", the quality pass removes it, and trim leaves "".
     */
    @DrawableRes
    fun drawableFor(title: String?, categoryName: String? = null): Int? {
        val category = normalize(categoryName.orEmpty())
        // A category match wins outright: category "Globo" with title "ESPN 2" yields the Globo
        // card.
        categoryArtwork(category)?.let { return it }

        val value = normalize(title.orEmpty())
        if (value.isBlank()) return null

        // Rules are tried top to bottom. Specific names such as news channels, numbered feeds and
        // sub-brands must stay above the bare brand they contain, because has matches any whole
        // word.
        return when {
            // A whole-string match, so it fires only when "dazn" starts the title and is followed
            // by a space, a digit or the end. "dazn1" matches, "daznx" does not.
            value.matches("""dazn(?:\s|[0-9]|$).*""".toRegex()) -> R.drawable.source_logo_dazn
            has(value, "off", "canal off") -> R.drawable.source_logo_off
            has(value, "usa") -> R.drawable.source_logo_usa
            has(value, "ufc") -> R.drawable.source_logo_ufc
            has(value, "nsports", "n sports") -> R.drawable.source_logo_nsports
            has(value, "sportynet", "sporty net") -> R.drawable.source_logo_sportynet
            // Anchored at the start of the title. Titles with "paramount" elsewhere fall to the
            // later paramount rules, which return the same drawable.
            value.matches("""paramount(?:\+|\s|$).*""".toRegex()) -> R.drawable.supplied_card_paramount_plus
            has(value, "amazon prime", "prime video") -> R.drawable.streaming_card_prime_video

            // "globo news hd" normalizes to "globo news" and stops here, before the bare "globo"
            // rule far below can claim it.
            has(value, "globo news", "globonews") -> R.drawable.supplied_card_globonews
            has(value, "record news", "recordnews") -> R.drawable.supplied_card_record_news
            has(value, "band news", "bandnews") -> R.drawable.supplied_card_bandnews
            has(value, "cnn money") -> R.drawable.channel_card_cnn_money
            has(value, "cnn brasil") || value == "cnn" -> R.drawable.channel_card_cnn_brasil
            has(value, "jovem pan", "jp news") -> R.drawable.supplied_card_jovem_pan
            has(value, "sbt news") -> R.drawable.channel_card_sbt_news
            has(value, "tv senado") -> R.drawable.channel_card_tv_senado
            has(value, "tv camara") -> R.drawable.channel_card_tv_camara

            // Placed ahead of the sportv and espn rules, so a title naming both Premiere and
            // another sports brand gets the Premiere card.
            has(value, "premiere") -> R.drawable.supplied_card_premiere
            // Higher numbers are checked first. "sportv 3" also contains the word "sportv", so the
            // plain rule placed earlier would catch every numbered feed.
            has(value, "sportv 3", "spor tv 3") -> R.drawable.channel_card_sportv_3
            has(value, "sportv 2", "spor tv 2") -> R.drawable.channel_card_sportv_2
            has(value, "sportv", "spor tv") -> R.drawable.supplied_card_sportv
            has(value, "espn 5") -> R.drawable.channel_card_espn_5
            has(value, "espn 4") -> R.drawable.channel_card_espn_4
            has(value, "espn 3") -> R.drawable.channel_card_espn_3
            // The needle "espn2" normalizes to "espn 2", so both needles match the same text.
            // "ESPN2 FHD" becomes "espn 2" and lands here.
            has(value, "espn 2", "espn2") -> R.drawable.supplied_card_espn_2
            has(value, "espn") -> R.drawable.supplied_card_espn
            has(value, "tnt sports") -> R.drawable.channel_card_tnt_sports
            has(value, "band sports", "bandsports") -> R.drawable.channel_card_band_sports
            has(value, "combate") -> R.drawable.supplied_card_combate
            has(value, "xsports", "x sports") -> R.drawable.channel_card_xsports
            has(value, "cazetv", "caze tv") -> R.drawable.channel_card_cazetv
            has(value, "nba tv", "nbatv") -> R.drawable.supplied_card_nba_tv
            has(value, "nba") -> R.drawable.channel_card_nba
            has(value, "nfl") -> R.drawable.channel_card_nfl

            has(value, "cinemax") -> R.drawable.channel_card_cinemax
            // A bare "max" counts only as the whole title or its first word.
            has(value, "hbo max") || value == "max" || value.startsWith("max ") -> R.drawable.channel_card_max
            has(value, "hbo xtreme") -> R.drawable.channel_card_hbo_xtreme
            has(value, "hbo mundi") -> R.drawable.channel_card_hbo_mundi
            has(value, "hbo pop") -> R.drawable.channel_card_hbo_pop
            // Comes after every HBO sub-brand, so titles such as "hbo 2" or "hbo family" get the
            // generic HBO card.
            has(value, "hbo") -> R.drawable.supplied_card_hbo
            has(value, "paramount network") -> R.drawable.supplied_card_paramount_plus
            has(value, "paramount+", "paramount plus") -> R.drawable.supplied_card_paramount_plus
            has(value, "paramount") -> R.drawable.supplied_card_paramount_plus
            has(value, "disney channel") -> R.drawable.channel_card_disney_channel
            has(value, "disney+", "disney plus") -> R.drawable.channel_card_disney_plus
            has(value, "telecine premium") -> R.drawable.channel_card_telecine_premium
            has(value, "telecine action") -> R.drawable.channel_card_telecine_action
            has(value, "telecine pipoca") -> R.drawable.channel_card_telecine_pipoca
            has(value, "telecine touch") -> R.drawable.channel_card_telecine_touch
            has(value, "telecine cult") -> R.drawable.channel_card_telecine_cult
            has(value, "telecine fun") -> R.drawable.channel_card_telecine_fun
            has(value, "telecine") -> R.drawable.supplied_card_telecine
            has(value, "megapix") -> R.drawable.channel_card_megapix
            has(value, "star channel") || value == "star" -> R.drawable.channel_card_star_channel
            has(value, "studio universal") -> R.drawable.channel_card_studio_universal
            has(value, "universal") -> R.drawable.channel_card_universal
            has(value, "warner", "wb tv", "wbtv") -> R.drawable.channel_card_warner
            has(value, "tnt") -> R.drawable.channel_card_tnt
            has(value, "sony") -> R.drawable.channel_card_sony
            has(value, "syfy") -> R.drawable.channel_card_syfy
            has(value, "space") -> R.drawable.channel_card_space
            has(value, "amc") -> R.drawable.channel_card_amc
            has(value, "axn") -> R.drawable.channel_card_axn
            // "a e" covers titles written with a hyphen or slash, which the separators step turns
            // into a space, while "&" is kept.
            has(value, "a&e", "a e") -> R.drawable.channel_card_ae
            has(value, "lifetime") -> R.drawable.channel_card_lifetime
            has(value, "fx") -> R.drawable.channel_card_fx
            has(value, "canal brasil") -> R.drawable.channel_card_canal_brasil
            has(value, "prime box") -> R.drawable.channel_card_prime_box_brazil
            has(value, "adult swim") -> R.drawable.channel_card_adult_swim
            has(value, "box kids") -> R.drawable.channel_card_box_kids

            has(value, "discovery kids", "discoverykids") -> R.drawable.supplied_card_discovery_kids
            has(value, "discovery home", "home health", "home & health") -> R.drawable.channel_card_home_health
            has(value, "discovery science") -> R.drawable.channel_card_discovery_science
            has(value, "discovery turbo") || value == "turbo" -> R.drawable.channel_card_discovery_turbo
            has(value, "discovery world") -> R.drawable.channel_card_discovery_world
            has(value, "discovery theater") -> R.drawable.channel_card_discovery_theater
            // "id" counts only as the entire title.
            has(value, "investigation discovery", "id investigation") || value == "id" -> R.drawable.channel_card_investigation_discovery
            has(value, "discovery") -> R.drawable.channel_card_discovery
            has(value, "animal planet") -> R.drawable.channel_card_animal_planet
            has(value, "national geographic", "nat geo", "natgeo") -> R.drawable.channel_card_natgeo
            // "h2" counts only as the whole title or its first word. "history 2" must precede the
            // plain history rule.
            has(value, "history 2") || value == "h2" || value.startsWith("h2 ") -> R.drawable.channel_card_h2
            has(value, "history") -> R.drawable.channel_card_history
            has(value, "hgtv") -> R.drawable.channel_card_hgtv
            has(value, "tlc") -> R.drawable.channel_card_tlc
            has(value, "food network") -> R.drawable.channel_card_food_network
            has(value, "modo viagem") -> R.drawable.channel_card_modo_viagem
            has(value, "travel box") -> R.drawable.channel_card_travel_box
            has(value, "arte1", "arte 1") -> R.drawable.channel_card_arte1
            has(value, "curta!") || value == "curta" -> R.drawable.channel_card_curta

            has(value, "gloobinho") -> R.drawable.channel_card_gloobinho
            has(value, "gloob") -> R.drawable.supplied_card_gloob
            has(value, "cartoonito") -> R.drawable.supplied_card_cartoonito
            // A bare word "cartoon" is enough. "cartoonito" is a different whole word and never
            // reaches this rule.
            has(value, "cartoon network", "cartoon") -> R.drawable.supplied_card_cartoon_network
            has(value, "nick jr", "nickjr") -> R.drawable.channel_card_nick_jr
            has(value, "nickelodeon") || value == "nick" -> R.drawable.channel_card_nickelodeon

            has(value, "receitas fast") -> R.drawable.channel_card_receitas_fast
            has(value, "ge fast") -> R.drawable.channel_card_ge_fast
            has(value, "dpa fast") -> R.drawable.channel_card_dpa_fast
            // The accented needle normalizes to the same text as the first one.
            has(value, "malhacao fast", "malhação fast") -> R.drawable.channel_card_malhacao_fast
            has(value, "multishow") -> R.drawable.supplied_card_multishow
            has(value, "gnt") -> R.drawable.supplied_card_gnt
            has(value, "viva") -> R.drawable.supplied_card_viva
            has(value, "comedy central") -> R.drawable.channel_card_comedy_central
            has(value, "mtv") -> R.drawable.channel_card_mtv
            has(value, "music box brazil") -> R.drawable.channel_card_music_box_brazil
            has(value, "woohoo") -> R.drawable.channel_card_woohoo

            // Only an exact "bis" or "bis" as the first word qualifies.
            value == "bis" || value.startsWith("bis ") -> R.drawable.supplied_card_bis
            has(value, "canal do boi", "canaldoboi") -> R.drawable.supplied_card_canal_do_boi
            // Compares the entire normalized title. "Futura HD" reduces to "futura" and matches,
            // but "canal futura 2" does not.
            value in setOf("futura", "canal futura", "tv futura") -> R.drawable.supplied_card_futura
            has(value, "novo tempo", "novotempo") -> R.drawable.supplied_card_novo_tempo
            // Sits after the news rules, so "globo news" never gets here. A bare "globo" must be
            // the whole title or its first word.
            has(value, "tv globo", "rede globo") || value == "globo" || value.startsWith("globo ") -> R.drawable.supplied_card_globo
            has(value, "sbt") -> R.drawable.supplied_card_sbt
            has(value, "record tv", "recordtv") || value == "record" || value.startsWith("record ") -> R.drawable.channel_card_record
            has(value, "rede tv", "redetv") -> R.drawable.supplied_card_redetv
            // Placed after band news and band sports, so only the remaining Band titles reach the
            // main Band card.
            has(value, "band") -> R.drawable.supplied_card_band
            has(value, "tv cultura", "cultura") -> R.drawable.supplied_card_tv_cultura
            has(value, "tv brasil") -> R.drawable.channel_card_tv_brasil
            has(value, "tve") -> R.drawable.supplied_card_tve
            has(value, "gazeta") -> R.drawable.supplied_card_gazeta
            has(value, "rede vida", "redevida") -> R.drawable.channel_card_rede_vida
            has(value, "aparecida") -> R.drawable.channel_card_aparecida
            has(value, "cancao nova") -> R.drawable.channel_card_cancao_nova
            // Exact title or first word only.
            value == "rit" || value.startsWith("rit ") -> R.drawable.channel_card_rit
            else -> null
        }
    }

    /**
     * Tries the channel name first, then the event part of the now-playing EPG title. It returns
     * the first non-null drawable, or null if neither gives one.
     */
    @DrawableRes
    fun drawableForTodayGame(
        channelName: String?,
        epgNowTitle: String?,
        eventTitle: String?,
    ): Int? {
        // Keeps the text after the first "•". With no bullet, substringAfter returns its ""
        // default and the value becomes null. For example, "Live • NBA Finals" yields "NBA
        // Finals".
        val eventFromNow = epgNowTitle?.substringAfter('•', "")?.trim()?.takeIf { it.isNotBlank() }
        // firstNotNullOfOrNull stops at the first hit, so the EPG text is only looked up when the
        // channel name yields nothing. Category is passed as null, so only title rules apply.
        return listOfNotNull(
            channelName?.trim()?.takeIf { it.isNotBlank() },
            eventFromNow,
        ).firstNotNullOfOrNull { value -> drawableFor(value, null) }
    }

    /**
     * Receives an already normalized category. An empty one pads to "  ", which never contains a
     * padded needle, so every has check fails and the result is null.
     */
    @DrawableRes
    private fun categoryArtwork(category: String): Int? = when {
        // The exclusions keep news and sports categories from being forced onto the main network
        // card, leaving the decision to the title rules.
        has(category, "globo") && !has(category, "globonews", "globo news") -> R.drawable.supplied_card_globo
        has(category, "record") && !has(category, "record news", "recordnews") -> R.drawable.channel_card_record
        has(category, "sbt") && !has(category, "sbt news") -> R.drawable.supplied_card_sbt
        has(category, "band") && !has(category, "bandnews", "band news", "band sports", "bandsports") -> R.drawable.supplied_card_band
        has(category, "telecine") -> R.drawable.supplied_card_telecine
        // A category like "hbo max" skips this rule and is taken by the max rule below.
        has(category, "hbo") && !has(category, "max") -> R.drawable.supplied_card_hbo
        has(category, "max") -> R.drawable.channel_card_max
        has(category, "premiere") -> R.drawable.supplied_card_premiere
        has(category, "nba tv", "nbatv") -> R.drawable.supplied_card_nba_tv
        has(category, "nba") -> R.drawable.channel_card_nba
        has(category, "gazeta") -> R.drawable.supplied_card_gazeta
        has(category, "tv cultura", "cultura") -> R.drawable.supplied_card_tv_cultura
        has(category, "rede tv", "redetv") -> R.drawable.supplied_card_redetv
        has(category, "viva") -> R.drawable.supplied_card_viva
        has(category, "multishow") -> R.drawable.supplied_card_multishow
        has(category, "gnt") -> R.drawable.supplied_card_gnt
        has(category, "discovery kids", "discoverykids") -> R.drawable.supplied_card_discovery_kids
        has(category, "cartoonito") -> R.drawable.supplied_card_cartoonito
        has(category, "cartoon network") -> R.drawable.supplied_card_cartoon_network
        has(category, "gloobinho") -> R.drawable.channel_card_gloobinho
        has(category, "gloob") -> R.drawable.supplied_card_gloob
        has(category, "canal do boi", "canaldoboi") -> R.drawable.supplied_card_canal_do_boi
        // Needs an exact normalized match, as in the title rules.
        category in setOf("futura", "canal futura", "tv futura") -> R.drawable.supplied_card_futura
        has(category, "novo tempo", "novotempo") -> R.drawable.supplied_card_novo_tempo
        else -> null
    }

    /**
     * True only for the six logos that drawableFor returns for its first matching rules.
     */
    fun isSourceLogo(@DrawableRes drawableRes: Int): Boolean = drawableRes in setOf(
        R.drawable.source_logo_dazn,
        R.drawable.source_logo_off,
        R.drawable.source_logo_usa,
        R.drawable.source_logo_ufc,
        R.drawable.source_logo_nsports,
        R.drawable.source_logo_sportynet,
    )

    /**
     * Sportynet and DAZN logos get a dark backdrop. Every other id, including ones that are not
     * source logos, gets white.
     */
    @ColorInt
    fun sourceLogoBackground(@DrawableRes drawableRes: Int): Int = when (drawableRes) {
        R.drawable.source_logo_sportynet,
        R.drawable.source_logo_dazn,
        -> Color.rgb(12, 8, 20)
        else -> Color.WHITE
    }

    @DrawableRes
    fun genericBackground(): Int = R.drawable.channel_card_generic

    /**
     * Membership test against the suppliedArtwork set.
     */
    fun isSuppliedArtwork(@DrawableRes drawableRes: Int): Boolean = drawableRes in suppliedArtwork

    // True when any normalized needle appears in the text as whole words.
    private fun has(value: String, vararg needles: String): Boolean =
        needles.any { " $value ".contains(" ${normalize(it)} ") }

    // Strips accents, lowercases, removes quality tags and unifies channel numbering and spacing.
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(diacritics, "")
            .lowercase(Locale.ROOT)
            .replace(separators, " ")
            .replace(compactQuality, " ")
            .replace(quality, " ")
            .replace(numberedBrand, "$1 ")
            .replace(compactNumber, "$1 $2")
            .replace(sportvSpelling, "sportv")
            .replace(plusSpacing, "+")
            .replace(spaces, " ")
            .trim()
}
