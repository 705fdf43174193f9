/*
 * Converts one JSON element into an XtreamEpgEntry using the repository's Gson instance. It
 * returns null instead of throwing when deserialization fails.
 */
package com.zalrevan.app.data

import com.google.gson.JsonElement
import com.zalrevan.app.model.XtreamEpgEntry
import kotlinx.coroutines.CoroutineScope

internal class EpgEntryParser(private val scope: CoroutineScope, private val repository: ContentRepository) : (JsonElement) -> XtreamEpgEntry? {
    override operator fun invoke(element: JsonElement): XtreamEpgEntry? = runCatching {
        repository.gson.fromJson(element, XtreamEpgEntry::class.java)
    }.getOrNull()
}
