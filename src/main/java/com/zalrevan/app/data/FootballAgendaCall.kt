/*
 * Fetches the football agenda without arguments, returning FootballAgenda directly.
 */
package com.zalrevan.app.data

internal suspend fun ScreenApiService.footballAgendaCall(): FootballAgenda = footballAgenda()
