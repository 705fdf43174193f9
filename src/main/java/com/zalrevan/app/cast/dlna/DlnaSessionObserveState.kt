/*
 * Exposes the TV's current transport state string via transportState.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.observeState(device: DlnaDevice): String = transportState(device)
