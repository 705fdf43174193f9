/*
 * Sorts channel contents into home sections by brand. Each title has its accents removed and is
 * lowercased, then tested against an ordered list of brand patterns, and the first match names the
 * group. Titles that match no brand are grouped under a cleaned, uppercased form of their own
 * title. Groups are ordered by their place in the brand list, with unknown groups after them.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.HomeSection
import java.text.Normalizer
import java.util.Locale

object ClosedChannelGroups {
  /**
   * Order matters because the first matching pattern wins, so "Studio Universal" must stay above
   * "Universal". The (?=\b|\d) lookaheads let a digit follow directly, so "espn2" still matches
   * ESPN.
   */
  private val brands = listOf(
    "ESPN" to Regex("\\bespn(?=\\b|\\d)"),
    "Premiere" to Regex("\\bpremiere(?=\\b|\\d)"),
    "DAZN" to Regex("\\bdazn(?=\\b|\\d)"),
    "SporTV" to Regex("\\bspor\\s*t[vv](?=\\b|\\d)"),
    "Combate" to Regex("\\bcombate\\b"),
    "BandSports" to Regex("\\bband\\s*sports\\b"),
    "Prime Video" to Regex("\\b(?:amazon prime|prime video)\\b"),
    "NBA TV" to Regex("\\bnba\\b"),
    "A&E" to Regex("\\ba\\&e\\b"),
    "Adult Swim" to Regex("\\badult\\ swim\\b"),
    "AMC" to Regex("\\bamc\\b"),
    "Animal Planet" to Regex("\\banimal\\ planet\\b"),
    "AXN" to Regex("\\baxn\\b"),
    "BandNews" to Regex("\\bband\\s*news\\b"),
    "BIS" to Regex("\\bbis\\b"),
    "BOX Kids" to Regex("\\bbox\\ kids\\b"),
    "Canal Brasil" to Regex("\\bcanal\\ brasil\\b"),
    "Cartoon Network" to Regex("\\bcartoon network\\b"),
    "Cartoonito" to Regex("\\bcartoonito\\b"),
    "Cinemax" to Regex("\\bcinemax\\b"),
    "CNN" to Regex("\\bcnn\\b"),
    "Comedy Central" to Regex("\\bcomedy\\ central\\b"),
    "Discovery" to Regex("\\bdiscovery\\b"),
    "Disney" to Regex("\\bdisney\\b"),
    "Food Network" to Regex("\\bfood\\ network\\b"),
    "GloboNews" to Regex("\\bglobo\\s*news\\b"),
    "Gloob" to Regex("\\bgloob\\b"),
    "Gloobinho" to Regex("\\bgloobinho\\b"),
    "GNT" to Regex("\\bgnt\\b"),
    "HBO" to Regex("\\bhbo\\b"),
    "HGTV" to Regex("\\bhgtv\\b"),
    "History" to Regex("\\bhistory\\b"),
    "Jovem Pan" to Regex("\\bjovem pan\\b"),
    "Lifetime" to Regex("\\blifetime\\b"),
    "Modo Viagem" to Regex("\\bmodo\\ viagem\\b"),
    "MTV" to Regex("\\bmtv\\b"),
    "Multishow" to Regex("\\bmultishow\\b"),
    "Nickelodeon" to Regex("\\b(?:nick|nickelodeon)\\b"),
    "NSports" to Regex("\\bnsports\\b"),
    "Off" to Regex("\\boff\\b"),
    "Paramount" to Regex("\\bparamount\\b"),
    "Prime Box" to Regex("\\bprime box\\b"),
    "Record News" to Regex("\\brecord\\s*news\\b"),
    "SBT News" to Regex("\\bsbt\\s*news\\b"),
    "Sony" to Regex("\\bsony\\b"),
    "Space" to Regex("\\bspace\\b"),
    "SportyNet" to Regex("\\bsportynet\\b"),
    "Studio Universal" to Regex("\\bstudio\\ universal\\b"),
    "Telecine" to Regex("\\btelecine\\b"),
    "TLC" to Regex("\\btlc\\b"),
    "TNT" to Regex("\\btnt\\b"),
    "UFC" to Regex("\\bufc\\b"),
    "Universal" to Regex("\\buniversal\\b"),
    "USA" to Regex("\\busa\\b"),
    "XSports" to Regex("\\bxsports\\b"),
  )

  fun sections(contents: List<Content>): List<HomeSection> {
    // Repeated ids keep only their first item, so a duplicated channel is listed once.
    val groups = contents.distinctBy { it.id }.groupBy { item ->
      val normalized = Normalizer.normalize(item.title, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "")
        .lowercase(Locale.ROOT)
      // Example: "ESPN 2 FHD" becomes "espn 2 fhd", hits the ESPN pattern and joins the ESPN
      // group. A title matching nothing goes to fallback.
      brands.firstOrNull { (_, pattern) -> pattern.containsMatchIn(normalized) }?.first ?: fallback(item)
    }
    // Sorting by rank and then by name gives the same section order whatever the input order is.
    return groups.entries
      .sortedWith(compareBy<Map.Entry<String, List<Content>>> { rank(it.key) }.thenBy { it.key })
      .map { (name, group) ->
        HomeSection(
          name = name,
          contents = group,
        )
      }
  }

  // Known brands keep their list order; unknown groups sort after them.
  private fun rank(name: String): Int = brands.indexOfFirst { it.first == name }.takeIf { it >= 0 } ?: 999

  /**
   * Bracketed tags and quality markers are removed from the raw title, whitespace is collapsed and
   * the text is uppercased, so "[BR] Canal Local FHD" gives "CANAL LOCAL". An empty result falls
   * back to a name built from the id.
   */
  private fun fallback(item: Content): String {
    val noBrackets = item.title.replace(Regex("\\[[^\\]]*\\]"), " ")
    val noQuality = noBrackets.replace(Regex("\\b(?:fhd|uhd|hd|sd|4k|h265|hevc|1080p|720p)\\b", RegexOption.IGNORE_CASE), " ")
    val compact = noQuality.replace(Regex("\\s+"), " ").trim().uppercase(Locale.ROOT)
    return compact.ifBlank { "Canal ${item.id}" }
  }
}
