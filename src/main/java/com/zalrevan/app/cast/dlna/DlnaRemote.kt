/*
 * Suspend control surface for a DLNA renderer: each call targets one device, and load reports a
 * result, optionally starting at an offset and autoplaying.
 */
package com.zalrevan.app.cast.dlna

interface DlnaRemote {
    suspend fun load(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long = 0L,
        autoplay: Boolean = true,
    ): DlnaLoadResult

    suspend fun play(device: DlnaDevice)
    suspend fun pause(device: DlnaDevice)
    suspend fun seek(device: DlnaDevice, positionMs: Long)
    suspend fun stop(device: DlnaDevice)
    suspend fun getStatus(device: DlnaDevice): DlnaStatus
}
