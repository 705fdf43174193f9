/*
 * Submits a content request, turning a policy rejection into a returned body.
 */
package com.zalrevan.app.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.HttpException

// A 422 whose body reports "content_not_allowed" is returned as a normal result instead of thrown.
internal suspend fun ScreenApiService.submitContentRequestOrRejection(body: JsonObject): JsonObject? =
    try {
        submitContentRequest(body)
    } catch (exception: HttpException) {
        // Any other HTTP error propagates unchanged.
        if (exception.code() != 422) throw exception
        // An unreadable or non-JSON error body yields null, so the original exception is rethrown.
        val parsed = runCatching {
            val raw = exception.response()?.errorBody()?.string()
            Gson().fromJson(raw, JsonObject::class.java)
        }.getOrNull()
        val error = parsed?.get("error")?.asString
        if (error == "content_not_allowed") parsed else throw exception
    }
