/*
 * Wraps a chosen list of football channels, empty by default.
 */
package com.zalrevan.app.data

data class FootballSelection(
    val channels: List<FootballChannel> = emptyList(),
)
