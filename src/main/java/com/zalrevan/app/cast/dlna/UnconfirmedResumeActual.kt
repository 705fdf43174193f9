/*
 * Returns the device position from readPosition unwrapped, so any failure reaches the caller.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.unconfirmedResumeActual(device: DlnaDevice): DlnaSession.Position =
    readPosition(device)
