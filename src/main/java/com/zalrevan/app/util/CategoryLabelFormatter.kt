/*
 * Strips up to two leading parent prefixes from a category name, for example "Filmes | Séries -
 * Ação" becomes "Ação".
 */
package com.zalrevan.app.util

object CategoryLabelFormatter {
    private val repeatedParentPrefix = Regex(
        """^\s*(?:filmes?|movies?|vod|s[ée]ries?|series|tv\s*shows?)\s*(?:\||:|/|\\|>|-|–|—)+\s*""",
        RegexOption.IGNORE_CASE,
    )

    fun displayName(rawName: String): String {
        val original = rawName.trim()
        if (original.isEmpty()) return rawName
        var current = original
        repeat(2) {
            val stripped = repeatedParentPrefix.replaceFirst(current, "").trim()
            // A pass that changes nothing, or that would leave an empty name, stops further
            // stripping.
            if (stripped == current || stripped.isEmpty()) return@repeat
            current = stripped
        }
        return current.ifEmpty { original }
    }
}
