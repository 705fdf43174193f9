/*
 * Asks ScreenApiGateway for a new play response for the ticket's kind and publicId.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.ScreenPlayResponse

/**
 * The tmdbId is sent only when the kind is "vod". For other kinds, or when there is no current
 * content, null is sent.
 */
internal suspend fun PlayerActivity.renewNativePlayTicket(ticket: ProtectedPlaybackTicket): ScreenPlayResponse? = ScreenApiGateway.play(
    ticket.identity.kind,
    ticket.identity.publicId,
    currentContent?.tmdbId?.takeIf { ticket.identity.kind == "vod" },
)
