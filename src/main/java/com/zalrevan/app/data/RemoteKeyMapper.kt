/*
 * Builds a dedupe key from tmdbId when present, else from type and id.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal object RemoteKeyMapper : (Content) -> String {
    override fun invoke(content: Content): String {
        return content.tmdbId?.let { "tmdb:$it" } ?: "${content.type}:${content.id}"
    }
}
