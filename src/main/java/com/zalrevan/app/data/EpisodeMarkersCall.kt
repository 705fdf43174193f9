/*
 * Passes nullable id and seriesId, plus uuid, straight to episodeMarkers.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

internal suspend fun ScreenApiService.episodeMarkersCall(
    id: Int?,
    seriesId: Int?,
    uuid: String
): JsonObject = episodeMarkers(id, seriesId, uuid)
