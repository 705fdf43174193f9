/*
 * Converts a raw home JsonObject by delegating to ScreenApiGateway.parseHomeV8, without
 * suspending.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

internal fun homeV8Parse(raw: JsonObject): ScreenHomeV8Response? = ScreenApiGateway.parseHomeV8(raw)
