/*
 * Extracts the public id from a protected media URI. It gives null unless the kind is vod or
 * episode, the URI is HTTPS on the expected host without user info, it sits under a protected path
 * and its kind query matches. The id must be a positive integer.
 */
package com.zalrevan.app.ui.player

import android.net.Uri

private const val PROTECTED_MEDIA_PATH_PREFIX = "/zalrevan-api/media-protected/"

internal fun protectedMediaPublicId(uri: Uri, kind: String): Int? {
    if (kind !in setOf("vod", "episode") ||
        uri.scheme != "https" ||
        uri.host != "media.example" ||
        uri.userInfo != null ||
        !(
            (uri.path ?: "").startsWith(PROTECTED_MEDIA_PATH_PREFIX) ||
            (uri.path ?: "").startsWith("/zalrevan-api/edition-playback/media-protected/")
        ) ||
        uri.getQueryParameter("kind") != kind
    ) return null
    return uri.getQueryParameter("id")?.toIntOrNull()?.takeIf { it > 0 }
}
