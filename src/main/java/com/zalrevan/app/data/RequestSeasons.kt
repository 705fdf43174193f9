/*
 * Private suspend wrapper that fetches the seasons response for one series id.
 */
package com.zalrevan.app.data

private suspend fun ScreenApiService.requestSeasons(seriesId: Int): ScreenSeasonsResponse =
    seasons(seriesId)
