/*
 * Checks an upstream HEAD response and reports the result through shared Ref cells: either a
 * playlist URL, or whether a GET is still needed.
 */
package com.zalrevan.app.cast.relay

import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl
import okhttp3.Response

private class ProgressiveHeadHandler(
    private val route: TvMediaRelay.Route,
    private val relay: TvMediaRelay,
    private val playlist: Ref.ObjectRef<HttpUrl?>,
    private val needsGet: Ref.BooleanRef,
    private val connection: TvMediaRelay.Connection,
    private val peer: TvMediaRelay.PeerRequest
) : (Response) -> Unit {
    override fun invoke(head: Response) {
        // Only untyped or octet-stream routes are checked for HLS, and a match writes nothing.
        if ((route.mime == null || route.mime == "application/octet-stream") &&
            relay.isHls(head.header("Content-Type"), head.request.url)
        ) playlist.element = head.request.url else {
            val length = head.header("Content-Length")?.toLongOrNull()
            // For example, a 200 response with Content-Length 0 still needs a GET.
            needsGet.element =
                head.code != 200 || relay.isErrorPage(head.header("Content-Type")) || length == null || length <= 0
            if (!needsGet.element) relay.writeProgressiveHead(connection, peer, route, head, length, head.header("Accept-Ranges").equals("bytes", true))
        }
    }
}
