/*
 * Words that mark a catalogue category as something other than the Portuguese-dubbed version the
 * home rails promise. Category names are compared lowercase and without accents, word by word, so
 * "Lançamentos 2026 Legendados" (normalized "lancamentos 2026 legendados") is kept out of the
 * Lançamentos rail by the token "legendados". UNDUBBED_TOKENS name subtitled or original-audio
 * versions; LOCALIZED_TOKENS name versions dubbed for another market (Latin American Spanish,
 * European Portuguese). The rails exclude both sets together.
 */
package com.zalrevan.app.ui.home

object ChannelIdentityPolicy {
    val UNDUBBED_TOKENS: Set<String> = setOf(
        "leg",
        "legenda",
        "legendado",
        "legendados",
        "legendada",
        "legendadas",
        "original",
        "sub",
        "subtitled",
    )

    val LOCALIZED_TOKENS: Set<String> = setOf(
        "latino",
        "latinos",
        "espanhol",
        "castellano",
        "portugal",
    )
}
