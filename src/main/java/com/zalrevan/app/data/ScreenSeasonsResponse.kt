package com.zalrevan.app.data

/** Temporadas resumidas, sem a lista de episódios. */
data class ScreenSeasonsResponse(
    val items: List<ScreenSeasonSummary> = emptyList(),
)
