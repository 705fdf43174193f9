/*
 * Decides whether a protected stream URL carries a renewable ticket and whether a new URL may
 * replace it. parse accepts only a URL on the API's host and port, under the media-protected
 * route, with exactly one of each expected query parameter. eligible judges the failure statuses,
 * and acceptsReplacement reparses the new URL and requires the same identity with a changed
 * ticket.
 */
package com.zalrevan.app.ui.player

import java.net.URI
import java.net.URLDecoder

/** Parses and authorizes only route-shaped opaque ticket renewals. */
internal object NativeTicketRecoveryPolicy {
    /**
     * runCatching turns any URI syntax or decoding exception into null, and each return null exits
     * parse itself because runCatching is inline.
     */
    fun parse(url: String, apiBase: String): ProtectedPlaybackTicket? = runCatching {
        val media = URI(url)
        val api = URI(apiBase)
        if (media.scheme != "https" || api.scheme != "https" || media.host != api.host ||
            media.port != api.port || media.rawUserInfo != null || media.fragment != null
        ) {
            return null
        }
        // trimEnd makes apiBase paths /v2 and /v2/ both give /v2/media-protected/, so only a path
        // like /v2/media-protected/stream.m3u8 passes.
        val versionPrefix = api.path.trimEnd('/') + "/media-protected/"
        if (!media.path.startsWith(versionPrefix) ||
            !media.path.removePrefix(versionPrefix).matches(Regex("stream\\.[a-zA-Z0-9]{1,8}"))
        ) {
            return null
        }
        // A URL with no query at all is rejected.
        val query = media.rawQuery?.split('&')?.map {
            val pair = it.split('=', limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        } ?: return null
        // A value comes back only when the name appears exactly once, so a duplicated or missing
        // parameter rejects the whole URL.
        fun single(name: String) = query.filter { it.first == name }.singleOrNull()?.second
        val kind = single("kind")?.takeIf { it == "" || it == "episode" } ?: return null
        // The regex rules out signs and leading zeros, and toIntOrNull rejects digit strings that
        // overflow Int.
        val id = single("")?.takeIf { Regex("[1-9][0-9]*").matches(it) }?.toIntOrNull()
            ?.takeIf { it > 0 } ?: return null
        val ticket = single("ticket")?.takeIf(String::isNotBlank) ?: return null
        ProtectedPlaybackTicket(ProtectedPlaybackIdentity(kind, id), ticket)
    }.getOrNull()

    fun eligible(statuses: List<Int>, gatewayAction: String?): Boolean {
        // A 401 or 403 vetoes renewal even when a 502 or 503 is also present, so [503, 403] gives
        // false.
        if (statuses.any { it == 401 || it == 403 }) {
            return false
        }
        return statuses.any { it == 502 || it == 503 } || gatewayAction == "renew-ticket"
    }

    fun acceptsReplacement(before: ProtectedPlaybackTicket, url: String, apiBase: String): Boolean {
        val replacement = parse(url, apiBase) ?: return false
        return before.identity == replacement.identity && before.ticket != replacement.ticket
    }
}
