/*
 * Starts playback and requires the TV to report PLAYING afterwards.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.confirmPlay(device: DlnaDevice) {
    // Speed 1 asks for normal-rate playback.
    sendStateCommand(device, "Play", "PLAYING", "Speed" to "1")
    val state = awaitState(device, setOf("PLAYING"))
    if (state != "PLAYING") {
        throw DlnaException("A TV não confirmou o início da reprodução.")
    }
}
