/*
 * Filters, reorders and relabels home sections for display, returning a new list.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.HomeSection

object HomePresentation {
    fun sections(items: List<HomeSection>): List<HomeSection> =
        items.asSequence()
            .filterNot {
                // A section is dropped when either key or its name matches one of these values,
                // ignoring case.
                it.serverSectionKey.equals("today_games", ignoreCase = true) ||
                    it.virtualKey.equals("today_games", ignoreCase = true) ||
                    it.name.equals("Jogos de Hoje", ignoreCase = true) ||
                    it.name.equals("Jogos do dia", ignoreCase = true)
            }
            .sortedBy { section ->
                when {
                    // Stable sort: hubs rank 0, an exact-name Continuar assistindo row ranks 1,
                    // and the rest rank 2 in input order, so [A, hub, Continuar assistindo]
                    // becomes [hub, Continuar assistindo, A].
                    section.streamingHubs.isNotEmpty() -> 0
                    section.name == "Continuar assistindo" -> 1
                    else -> 2
                }
            }
            .map { section ->
                if (section.streamingHubs.isNotEmpty()) section.copy(name = "Melhores Streamings")
                else section
            }
            .toList()
}
