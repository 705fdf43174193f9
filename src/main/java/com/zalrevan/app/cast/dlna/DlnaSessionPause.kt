/*
 * Pauses playback and requires the TV to confirm the paused state.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.confirmPause(device: DlnaDevice) {
    sendStateCommand(device, "Pause", "PAUSED_PLAYBACK")
    val state = awaitState(device, setOf("PAUSED_PLAYBACK"))
    // Any other awaited state raises DlnaException.
    if (state != "PAUSED_PLAYBACK") {
        throw DlnaException("A TV recebeu o comando, mas não confirmou a pausa deste conteúdo.")
    }
}
