package com.zalrevan.app.data

import com.zalrevan.app.model.Episode
import com.zalrevan.app.model.Season

/** Groups episodes into seasons ordered by number. */
internal fun groupEpisodesBySeason(episodes: List<Episode>): List<Season> =
    episodes
        .groupBy { it.season }
        .toSortedMap()
        .map { (number, bucket) ->
            Season(number, bucket.sortedBy { e -> e.number })
        }
