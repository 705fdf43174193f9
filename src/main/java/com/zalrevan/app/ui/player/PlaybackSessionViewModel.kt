/*
 * Ties a view model to the process-wide playback engine. It takes the engine's player, builds a
 * media session around it, and forwards preparation calls, ready and first-frame marks, and their
 * state reads to the engine. Playback ends either through terminatePlayback or when the view model
 * is cleared. Both paths close the presence reporter and release the session and the shared
 * player.
 */
package com.zalrevan.app.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import java.util.UUID

/**
 * Exposes the process-wide playback engine together with a media session
 * bound to its player.
 */
internal class PlaybackSessionViewModel(
    application: Application,
) : AndroidViewModel(application) {
    val audiencePresence = PlaybackPresenceReporter("tv")

    /**
     * getOrCreate supplies the engine's instance, so releasing it goes through the engine rather
     * than this view model.
     */
    val player = PlaybackEngine.getOrCreate(application)

    /**
     * Media session for this exact player. Its id is unique per instance.
     */
    private val mediaSession =
        MediaSession
            .Builder(application, player)
            .setId("mobile-player-${UUID.randomUUID()}")
            .build()

    /**
     * These getters read engine state on every access instead of keeping a copy.
     */
    val preparedUrl: String? get() = PlaybackEngine.preparedUrl
    val prepareStartedAtMs: Long get() = PlaybackEngine.prepareStartedAtMs
    val firstReadyObserved: Boolean get() = PlaybackEngine.firstReadyObserved
    val firstFrameObserved: Boolean get() = PlaybackEngine.firstFrameObserved

    fun beginPreparation(
        url: String,
        startedAtMs: Long,
        isLive: Boolean = false,
    ) = PlaybackEngine.beginPreparation(url, startedAtMs, isLive)

    fun markReady() = PlaybackEngine.markReady()
    fun markFirstFrame() = PlaybackEngine.markFirstFrame()
    fun invalidatePreparedMedia() = PlaybackEngine.invalidatePreparedMedia()
    fun markPlaybackActive(isLive: Boolean = false) = PlaybackEngine.markPlaybackActive(isLive)

    /**
     * Explicit stop: releases the presence reporter, the media session and
     * the shared player right away instead of waiting for [onCleared].
     */
    fun terminatePlayback() {
        audiencePresence.close()
        mediaSession.release()
        PlaybackEngine.releasePlayback()
    }

    override fun onCleared() {
        audiencePresence.close()
        // Each release here is wrapped in runCatching, so a failing step does not skip the next
        // one or super.onCleared. terminatePlayback has no such guard.
        runCatching { mediaSession.release() }
        runCatching { PlaybackEngine.releasePlayback() }
        super.onCleared()
    }
}
