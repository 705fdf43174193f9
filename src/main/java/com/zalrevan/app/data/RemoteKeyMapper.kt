/*
 * Builds a dedupe key from tmdbId when present, else from type and id.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal object RemoteKeyMapper : (Content) -> String {
    override fun invoke(it: Content): String {
        return it.tmdbId?.let { "tmdb:$it" } ?: "${it.type}:${it.id}"
    }
}
