/*
 * Forwards a presence action and its JSON body to playbackPresence, returning raw JSON.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

internal suspend fun ScreenApiService.requestPlaybackPresence(
    action: String,
    body: JsonObject,
): JsonObject = playbackPresence(action, body)
