/*
 * Fetches a VOD playback URL for the content, giving null on a missing response or after five
 * seconds.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Content
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun lookupVersionUrl(content: Content): String? = withTimeoutOrNull(5_000L) {
    ScreenApiGateway.play("vod", content.id, content.tmdbId)?.url
}
