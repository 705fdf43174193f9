/*
 * Loads at most six short-EPG entries for one stream. It requests the response body, parses it as
 * JSON and locates the entry array. Each element then goes through EpgEntryParser, which drops
 * unparseable entries. The body is closed by use once parsing finishes.
 */
package com.zalrevan.app.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.model.XtreamEpgEntry
import kotlinx.coroutines.CoroutineScope

internal class ShortEpgLoader(
    private val repository: ContentRepository,
    private val username: String,
    private val password: String,
    private val streamId: Int
) {
    suspend operator fun invoke(scope: CoroutineScope): List<XtreamEpgEntry> {
        return repository.api.getShortEpgBody(
            username = username,
            password = password,
            streamId = streamId,
            limit = 6
        ).use { body ->
            val root = JsonParser.parseReader(body.charStream())
            // The response may be a bare array or an object that wraps one. Any other shape, or an
            // object with no matching key, yields an empty list.
            val array = when {
                root.isJsonArray -> root.asJsonArray
                root.isJsonObject -> root.asJsonObject.findEpgArray()
                else -> null
            } ?: return emptyList()
            // take(6) also caps the result if the server returns more entries than the requested
            // limit.
            array.asSequence()
                .take(6)
                .mapNotNull(EpgEntryParser(scope, repository))
                .toList()
        }
    }

    // Returns the first array found under one of the known EPG keys.
    private fun JsonObject.findEpgArray(): JsonArray? {
        // A key whose value is not an array is skipped. For example, an object under "data" still
        // lets "items" match.
        val keys = listOf("epg_list", "epgList", "listings", "programs", "data", "items")
        for (key in keys) {
            val value = get(key)
            if (value != null && value.isJsonArray) {
                return value.asJsonArray
            }
        }
        return null
    }
}
