/*
 * Builds two DefaultLoadControl profiles, one for live and one for VOD, that share an allocator.
 * It wraps them so each buffering decision is asked of whichever profile isLive selects at that
 * moment. Members that are not overridden, such as allocator and back-buffer queries, are answered
 * by the VOD profile alone. Switching between live and VOD therefore needs no new load control.
 */
package com.zalrevan.app.ui.player

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Routes loading and playback-start decisions to a live or a VOD load control,
 * depending on `isLive`. Lifecycle callbacks reach both controls; allocator and
 * back-buffer settings come from the VOD control.
 */
class LiveLoadControl(
    private val vod: LoadControl,
    private val live: LoadControl,
    private val isLive: () -> Boolean
) : LoadControl by vod {
    /**
     * This is evaluated on every access, so a change in isLive applies from the next loading or
     * start decision.
     */
    private val active: LoadControl get() = if (isLive()) live else vod

    /**
     * Both profiles receive lifecycle events so the inactive one holds no stale state when isLive
     * flips.
     */
    override fun onPrepared(playerId: PlayerId) { vod.onPrepared(playerId); live.onPrepared(playerId) }
    override fun onStopped(playerId: PlayerId) { vod.onStopped(playerId); live.onStopped(playerId) }
    override fun onReleased(playerId: PlayerId) { vod.onReleased(playerId); live.onReleased(playerId) }
    override fun getBackBufferDurationUs(playerId: PlayerId): Long = vod.getBackBufferDurationUs(playerId)
    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean = vod.retainBackBufferFromKeyframe(playerId)

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        tracks: TrackGroupArray, selections: Array<out ExoTrackSelection>
    ) {
        // The inactive profile also gets the selections so it is ready to decide as soon as it
        // becomes active.
        vod.onTracksSelected(parameters, tracks, selections)
        live.onTracksSelected(parameters, tracks, selections)
    }

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean =
        active.shouldContinueLoading(parameters)

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean =
        active.shouldStartPlayback(parameters)

    companion object {
        // lowRam shrinks the buffer durations, the target bytes and the back buffer for both
        // profiles.
        fun create(lowRam: Boolean, isLive: () -> Boolean): LoadControl {
            // A single allocator serves both profiles, so their byte targets are measured against
            // the same pool of allocated segments.
            val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
            return LiveLoadControl(createProfile(allocator, lowRam, false), createProfile(allocator, lowRam, true), isLive)
        }

        // The duration arguments are min, max, start and restart-after-rebuffer. Live on a low-RAM
        // device gets 25_000, 45_000, 2_500 and 8_000 ms; VOD elsewhere gets 15_000, 50_000, 800
        // and 3_500 ms. With time not prioritized, reaching the 32 or 64 MiB target stops loading
        // even below the minimum duration.
        private fun createProfile(allocator: DefaultAllocator, lowRam: Boolean, live: Boolean): LoadControl =
            DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(
                    if (live) if (lowRam) 25_000 else 30_000 else if (lowRam) 10_000 else 15_000,
                    if (live) if (lowRam) 45_000 else 60_000 else if (lowRam) 30_000 else 50_000,
                    if (live) 2_500 else 800, if (live) 8_000 else 3_500
                )
                .setTargetBufferBytes((if (lowRam) 32 else 64) * 1024 * 1024)
                // No back buffer on low-RAM devices.
                .setBackBuffer(if (lowRam) 0 else 8_000, !lowRam)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build()
    }
}
