/*
 * Wraps an episode list, which is empty by default when the reply omits items.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Episode

data class ScreenEpisodesResponse(
    val items: List<Episode> = emptyList(),
)
