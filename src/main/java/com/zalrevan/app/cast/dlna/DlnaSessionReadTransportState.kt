/*
 * Reads the device's transport state string by delegating to transportState.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.readTransportState(device: DlnaDevice): String = transportState(device)
