/*
 * Wraps the session's transport-state query for one device.
 */
package com.zalrevan.app.cast.dlna

private class TransportStateReady(
    private val session: DlnaSession,
    private val device: DlnaDevice
) {
    suspend operator fun invoke(): String? = session.transportState(device)
}
