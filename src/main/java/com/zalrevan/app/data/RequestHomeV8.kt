/*
 * Exposes the service's homeV8 call as an internal suspend extension returning raw JSON.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

internal suspend fun ScreenApiService.requestHomeV8(): JsonObject = homeV8()
