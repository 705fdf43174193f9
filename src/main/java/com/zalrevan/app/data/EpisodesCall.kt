/*
 * Requests episodes for a series; a null season is forwarded as null.
 */
package com.zalrevan.app.data

internal suspend fun ScreenApiService.episodesCall(
    seriesId: Int,
    season: Int?
): ScreenEpisodesResponse = episodes(seriesId, season)
