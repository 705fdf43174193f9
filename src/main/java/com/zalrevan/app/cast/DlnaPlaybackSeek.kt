/*
 * Seeks the DLNA device, skipping live media and refusing when seeking is unsupported. The shared
 * state is updated only after a successful seek. If the TV rejects the seek with UPnP error 401 or
 * 710, seekSupported is turned off before the error is rethrown.
 */
package com.zalrevan.app.cast

import com.zalrevan.app.cast.dlna.DlnaException

internal suspend fun DlnaPlaybackController.seekPlayback(
    state: TvPlaybackState,
    positionMs: Long,
) {
    if (state.media?.isLive == true) return
    if (!state.seekSupported) {
        throw DlnaException(
            "A TV não oferece avanço para este vídeo. Use o espelhamento do celular.",
        )
    }
    // A zero or negative duration counts as unknown, so only the lower bound applies. For example,
    // 90_000 with a duration of 60_000 becomes 60_000.
    val maximum = if (state.durationMs > 0) state.durationMs else Long.MAX_VALUE
    val clamped = positionMs.coerceIn(0, maximum)
    val device = checkNotNull(state.device)
    try {
        remote.seek(device, clamped)
    } catch (error: DlnaException) {
        // The TV rejected the seek action, so stop offering it.
        if (error.upnpErrorCode in setOf(401, 710)) {
            mutableState.value = mutableState.value.copy(
                seekSupported = false,
            )
        }
        throw error
    }
    mutableState.value = mutableState.value.copy(positionMs = clamped, hasFreshPosition = true)
}
