/*
 * Reads the device position by calling readPosition directly, so its failures reach the caller.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.statusPositionRead(device: DlnaDevice): DlnaSession.Position {
    return readPosition(device)
}
