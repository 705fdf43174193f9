/*
 * Asks ScreenApiGateway for editions at the given url, identified by a kind and number pair, and
 * returns the response unchanged.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.data.DeliveryEditionsResponse
import com.zalrevan.app.data.ScreenApiGateway

/**
 * The current content's tmdbId is sent only when the kind is "vod". Otherwise null is sent, and
 * also when there is no current content.
 */
internal suspend fun PlayerActivity.requestEditionsResponse(
    identity: Pair<String, Int>,
    url: String,
): DeliveryEditionsResponse? = ScreenApiGateway.editions(
    identity.first,
    identity.second,
    currentContent?.tmdbId?.takeIf { identity.first == "vod" },
    url,
)
