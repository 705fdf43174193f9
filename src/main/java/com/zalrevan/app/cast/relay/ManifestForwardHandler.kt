/*
 * Handles an upstream manifest response. A status other than 200 becomes HttpFailure(502), and
 * otherwise the relay forwards it with the route's MIME type.
 */
package com.zalrevan.app.cast.relay

import okhttp3.Response

private class ManifestForwardHandler(
    private val relay: TvMediaRelay,
    private val connection: TvMediaRelay.Connection,
    private val peer: TvMediaRelay.PeerRequest,
    private val route: TvMediaRelay.Route
) : (Response) -> Unit {
    override fun invoke(manifest: Response) {
        if (manifest.code != 200) throw TvMediaRelay.HttpFailure(502)
        relay.sendManifest(connection, peer, manifest, route.mime)
    }
}
