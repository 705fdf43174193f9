/*
 * Seek entry point that passes the target milliseconds straight to seekInternal.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.seekTo(device: DlnaDevice, positionMs: Long) {
    seekInternal(device, positionMs)
}
