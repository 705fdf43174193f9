/*
 * Fetches the device's GetCurrentTransportActions response as a string map.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.advertisedActions(device: DlnaDevice): Map<String, String> =
    action(device, "GetCurrentTransportActions")
