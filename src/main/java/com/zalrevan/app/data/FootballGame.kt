/*
 * Holds one listed match or programme: teams, league, date and time strings, optional badges,
 * broadcasters and channels, plus live status, score and minute fields that default to null when
 * absent.
 */
package com.zalrevan.app.data

data class FootballGame(
    val id:          String,
    val date:        String,
    val time:        String,
    val home:        String,
    val away:        String,
    val league:      String,
    val home_badge:  String?,
    val away_badge:  String?,
    val broadcasters: List<String>?,
    val channels:    List<com.zalrevan.app.data.FootballChannel>?,
    val ends_at:     String? = null,
    val status: String? = null,
    val home_score: Int? = null,
    val away_score: Int? = null,
    val match_minute: Int? = null,
    val sport: String = "football",
    val starts_at: String? = null,
    val programme: Boolean = false,
    val event_title: String? = null,
    val broadcast_type: String? = null,
)
