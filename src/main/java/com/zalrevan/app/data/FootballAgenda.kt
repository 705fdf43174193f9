/*
 * Carries the football agenda: enabled flag, games, optional notice, staleness, and whether it came
 * from the in-memory copy.
 */
package com.zalrevan.app.data

data class FootballAgenda(
    val enabled: Boolean,
    val items: List<FootballGame>?,
    val notice: String?,
    val stale: Boolean = false,
    /** Set by SportsAgendaMemory on an agenda served from memory instead of the server. */
    val fromCache: Boolean = false,
)
