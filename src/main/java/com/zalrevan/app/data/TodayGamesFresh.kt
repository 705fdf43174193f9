/*
 * Fetches today's games with a limit of 60 instead of 40.
 */
package com.zalrevan.app.data

internal suspend fun ScreenApiService.todayGamesFresh(): ScreenTodayGamesResponse = todayGames(60)
