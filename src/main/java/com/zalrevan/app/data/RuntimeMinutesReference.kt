/*
 * Exposes one repository's parseRuntimeMinutes as a (JsonElement) -> Int? function value that can
 * be stored or passed around.
 */
package com.zalrevan.app.data

import com.google.gson.JsonElement

/**
 * Reference adapter: forwards a runtime [JsonElement] to [ContentRepository.parseRuntimeMinutes].
 */
internal class RuntimeMinutesReference(private val repository: ContentRepository) : (JsonElement) -> Int? {
    override fun invoke(element: JsonElement): Int? = repository.parseRuntimeMinutes(element)
}
