/*
 * Turns a flat episode list into Season objects, and can keep a summary-declared season even when
 * no episodes for it were loaded.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Episode
import com.zalrevan.app.model.Season

/**
 * Builds ordered seasons from real episodes: summary-listed season numbers first,
 * then any other episode seasons in ascending order.
 */
internal fun buildSeasons(episodes: List<Episode>, declaredBySummary: List<ScreenSeasonSummary>?): List<Season> {
    val byNumber = episodes.groupBy { it.season }
    // A null summary counts as empty; distinct stops a repeated summary number from producing two
    // seasons.
    val fromSummary = (declaredBySummary ?: emptyList())
        .map { it.number }
        .filter { it > 0 }
        .distinct()
    // Example: summary [2, 1] and episodes in seasons 1, 3 and 0 give extras [3] and the order 2,
    // 1, 3, with season 0 dropped.
    val extras = byNumber.keys
        .filter { it > 0 && it !in fromSummary }
        .sorted()
    // Summary numbers keep the order the summary gives them and are not sorted.
    val allNumbers = fromSummary + extras
    return allNumbers
        .map { number ->
            Season(
                number = number,
                episodes = byNumber[number].orEmpty().sortedBy { it.number }
            )
        }
        // Drop seasons without episodes unless the summary reports episodes for them
        .filter { it.episodes.isNotEmpty() || declaredBySummary.orEmpty().any { s -> s.number == it.number && s.episodesCount > 0 } }
}
