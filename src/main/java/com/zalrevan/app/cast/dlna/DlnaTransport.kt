/*
 * A suspending contract that sends a named action with string arguments to a device and returns
 * string results.
 */
package com.zalrevan.app.cast.dlna

interface DlnaTransport {
    suspend fun action(
        device: DlnaDevice,
        action: String,
        args: Map<String, String>
    ): Map<String, String>
}
