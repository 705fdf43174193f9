/*
 * Gets a device ready to resume at a position by making sure the media for this URL has loaded and
 * is playing.
 */
package com.zalrevan.app.cast.dlna

import kotlin.jvm.internal.Ref

private class PrepareSeek(
    private val preparedForSeek: Ref.BooleanRef,
    private val session: DlnaSession,
    private val device: DlnaDevice,
    private val url: String
) {
    suspend operator fun invoke() {
        // The flag is set before any device call, so the holder of the flag sees it raised even if
        // a later step throws.
        this.preparedForSeek.element = true
        val transportState = session.awaitLoadedTransport(device, url)
        // Start playback first when the TV has loaded the media but is not playing yet
        if (transportState != "PLAYING") {
            session.sendStateCommand(device, "Play", "PLAYING", "Speed" to "1")
        }
        // Playback must still be confirmed after the optional Play command, or the invocation
        // fails with a DlnaException.
        if (!session.confirmLoadedPlayback(device)) {
            throw DlnaException("A TV não confirmou o carregamento para retomar o vídeo.")
        }
    }
}
