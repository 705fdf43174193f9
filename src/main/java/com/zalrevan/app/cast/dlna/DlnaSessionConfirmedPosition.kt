/*
 * Returns the device's playback position through readPosition, possibly null.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.confirmedPosition(device: DlnaDevice): DlnaSession.Position? =
    readPosition(device)
