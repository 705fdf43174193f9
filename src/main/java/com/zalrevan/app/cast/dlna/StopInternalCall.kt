/*
 * Stops the device through stopInternal and returns nothing, so failures propagate to the caller.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.stopInternalCall(device: DlnaDevice) {
    stopInternal(device)
}
