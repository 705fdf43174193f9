/*
 * Carries the football agenda: enabled flag, games, optional notice, staleness.
 */
package com.zalrevan.app.data

data class FootballAgenda(
    val enabled: Boolean,
    val items: List<FootballGame>?,
    val notice: String?,
    val stale: Boolean = false,
)
