/*
 * Turns a raw title into an upper-cased, two-line banner string, preferring a split at the first
 * colon and otherwise splitting between words so the two lines are as close in length as possible.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.MovieVersions
import java.util.Locale
import kotlin.math.abs

object BannerText {
    fun title(raw: String): String {
        val compact = MovieVersions.title(raw).uppercase(Locale.forLanguageTag("pt-BR"))
        val explicit = compact.split(":", limit = 2).map { it.trim() }
        // With limit 2, "A: B: C" splits into "A" and "B: C"; if either side is blank, the title
        // falls through to splitting by words with its colon kept.
        if (explicit.size == 2 && explicit.none { it.isEmpty() }) {
            return explicit.joinToString("\n")
        }
        val words = compact.split(" ").filter { it.isNotBlank() }
        // An empty title or a single word comes back on one line.
        if (words.size < 2) return compact
        // Break at the word boundary that best balances the two lines.
        val split = (1 until words.size).minByOrNull { index ->
            val left = words.take(index).joinToString(" ").length
            val right = words.drop(index).joinToString(" ").length
            // For "A DARK CITY", index 1 gives 1 against 9 (a difference of 8) and index 2 gives 6
            // against 4 (a difference of 2), so the split is at 2; on a tie, minByOrNull keeps the
            // first index.
            abs(left - right)
        } ?: 1
        // Runs of spaces were filtered out above, so each line is joined back with single spaces.
        return words.take(split).joinToString(" ") + "\n" +
            words.drop(split).joinToString(" ")
    }
}
