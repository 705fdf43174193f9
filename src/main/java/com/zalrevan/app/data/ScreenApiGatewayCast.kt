/*
 * Fetches cast data for a content type and id as a raw Gson JsonObject.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

internal suspend fun cast(api: ScreenApiService, type: String, id: Int): JsonObject = api.cast(type, id)
