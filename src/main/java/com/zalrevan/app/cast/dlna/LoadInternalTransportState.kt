/*
 * Reads the device's transport state through the session; a null result is passed through
 * unchanged.
 */
package com.zalrevan.app.cast.dlna

private class LoadInternalTransportState(
    private val session: DlnaSession,
    private val device: DlnaDevice
) {
    suspend operator fun invoke(): String? = session.transportState(device)
}
