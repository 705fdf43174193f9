/*
 * Looks up football details by string id, returning the raw JsonObject.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

internal suspend fun ScreenApiService.footballDetailsCall(id: String): JsonObject = footballDetails(id)
