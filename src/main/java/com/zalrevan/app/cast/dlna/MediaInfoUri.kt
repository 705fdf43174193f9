/*
 * Asks the device for its GetMediaInfo action response as a string map.
 */
package com.zalrevan.app.cast.dlna

private class MediaInfoUri(
    private val session: DlnaSession,
    private val device: DlnaDevice
) {
    suspend operator fun invoke(): Map<String, String> = session.action(device, "GetMediaInfo")
}
