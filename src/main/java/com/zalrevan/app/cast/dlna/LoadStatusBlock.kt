/*
 * Fetches device status wrapped in session.optional, so callers must handle a null result.
 */
package com.zalrevan.app.cast.dlna

private class LoadStatusBlock(
    private val session: DlnaSession,
    private val device: DlnaDevice
) {
    suspend operator fun invoke(): DlnaStatus? = session.optional { session.statusInternal(device) }
}
