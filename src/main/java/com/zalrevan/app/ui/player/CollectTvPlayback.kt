/*
 * Collects TV playback state while the activity is at least started and mirrors it in the phone
 * UI. A pending TV selection waits until connecting and command work settle. It then either
 * connects to the chosen device or re-prepares the local player. Otherwise active media identity
 * is adopted, content returned to the phone resumes local playback and notices are shown. Any
 * outcome is consumed after it is handled so it isn't repeated.
 */
package com.zalrevan.app.ui.player

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.zalrevan.app.cast.TvPlaybackState

internal suspend fun PlayerActivity.collectTvPlayback() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        tvPlayback.state.collect { playbackState ->
            if (!isUiAlive()) return@collect
            val deferredUrl = pendingTvSelectionUrl
            if (deferredUrl != null) {
                // A TV selection is pending: wait until the current TV command settles before acting on it.
                if (playbackState.connecting || playbackState.commandBusy) {
                    updateDirectTvUi(playbackState)
                    return@collect
                }
                // Prefers the device that the state reports and falls back to the one saved with
                // the selection.
                val deferredDevice = playbackState.device ?: pendingTvSelectionDevice
                pendingTvSelectionUrl = null
                pendingTvSelectionDevice = null
                // Consumes any outcome here as well, because this branch returns before the normal
                // consumption below.
                val consumedOutcome = playbackState.returnToPhone != null || playbackState.notice != null
                if (consumedOutcome) tvPlayback.consumeOutcome()
                if (deferredDevice != null) {
                    connectDirectTv(deferredDevice, startPositionMs, true)
                } else {
                    player?.let { activePlayer -> prepareActiveCandidate(activePlayer, false) }
                }
                return@collect
            }
            if (playbackState.active) playbackState.media?.let(::adoptTvMediaIdentity)
            playbackState.returnToPhone?.let { returnedContent ->
                adoptTvMediaIdentity(returnedContent)
                resumeFromDirectTv(
                    TvPlaybackState(
                        media = returnedContent,
                        playing = returnedContent.autoplay,
                        positionMs = returnedContent.positionMs,
                        durationMs = returnedContent.durationMs
                    )
                )
            }
            playbackState.notice?.let(::showTvMessage)
            updateDirectTvUi(playbackState)
            if (playbackState.returnToPhone != null || playbackState.notice != null) {
                tvPlayback.consumeOutcome()
            }
        }
    }
}
