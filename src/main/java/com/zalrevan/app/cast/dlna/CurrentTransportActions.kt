/*
 * Fetches the device's GetCurrentTransportActions response as a map of names to values for this
 * device.
 */
package com.zalrevan.app.cast.dlna

private class CurrentTransportActions(
    private val session: DlnaSession,
    private val device: DlnaDevice
) {
    suspend operator fun invoke(): Map<String, String> = session.action(device, "GetCurrentTransportActions")
}
