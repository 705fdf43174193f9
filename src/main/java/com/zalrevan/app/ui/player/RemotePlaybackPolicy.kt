/*
 * Pure rules for remote playback: the start position to transfer, and whether episode changes or
 * seeks are currently allowed.
 */
package com.zalrevan.app.ui.player

internal object RemotePlaybackPolicy {
    fun transferPosition(
        isLive: Boolean,
        explicitPositionMs: Long?,
        targetUrl: String,
        localUrl: String?,
        localPositionMs: Long,
        remoteUrl: String?,
        remotePositionMs: Long,
    ): Long {
        if (isLive) return 0L
        // An explicit position comes first, then the remote one if the remote already plays the
        // target, then the local one, else 0. For example, a remote position of 90000 ms on the
        // same URL gives 90000.
        return when {
            explicitPositionMs != null -> explicitPositionMs.coerceAtLeast(0L)
            remoteUrl == targetUrl && remotePositionMs >= 0L -> remotePositionMs
            localUrl == targetUrl -> localPositionMs.coerceAtLeast(0L)
            else -> 0L
        }
    }

    fun canChangeEpisode(connecting: Boolean, commandBusy: Boolean): Boolean =
        !connecting && !commandBusy

    fun canSeek(
        active: Boolean,
        connecting: Boolean,
        commandBusy: Boolean,
        isLive: Boolean,
        seekSupported: Boolean,
        durationMs: Long,
    ): Boolean = active && !connecting && !commandBusy && !isLive && seekSupported && durationMs > 0L
}
