/*
 * Forwards a JSON request body to editions, returning DeliveryEditionsResponse as-is.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

internal suspend fun ScreenApiService.editionsCall(body: JsonObject): DeliveryEditionsResponse =
    editions(body)
