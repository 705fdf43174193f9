/*
 * Loads a new source into an existing ExoPlayer at a start position clamped to zero or more, then
 * applies autoplay.
 */
package com.zalrevan.app.ui.player

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource

/** Replaces the player's media source, keeping position and play state. */
object LocalMediaTransition {
    fun replace(player: ExoPlayer, source: MediaSource, positionMs: Long, autoplay: Boolean) {
        player.setMediaSource(source, positionMs.coerceAtLeast(0L))
        player.playWhenReady = autoplay
        // prepare is needed only from STATE_IDLE. A player that is already prepared goes on to
        // load the new source after setMediaSource.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
    }
}
