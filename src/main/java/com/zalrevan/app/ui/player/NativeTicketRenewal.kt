/*
 * Renews a protected playback ticket and swaps the replacement URL into the local player, keeping
 * the position and play state. After the renewal call, stillCurrent confirms that the activity,
 * player, episode, version and recovery attempt are unchanged, so a late reply never overrides
 * newer playback. The finally block releases the recovery gate only while this attempt still owns
 * it.
 */
package com.zalrevan.app.ui.player

import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PlayerActivity.renewNativeTicket(
    ticket: ProtectedPlaybackTicket,
    apiBase: String,
    exo: ExoPlayer,
    attempt: NativeTicketRecoveryGate.Attempt,
    observedUrl: String,
    episodeIndex: Int,
    selectedVersion: Int,
) {
    try {
        // Renewal is capped at 8 seconds; a timeout gives null, which is handled like a rejected
        // replacement.
        val replacement = withTimeoutOrNull(8_000L) {
            renewNativePlayTicket(ticket)
        }?.url?.trim()

        if (!stillCurrent(exo, episodeIndex, selectedVersion, attempt, apiBase)) return
        if (replacement.isNullOrBlank() || !NativeTicketRecoveryPolicy.acceptsReplacement(ticket, replacement, apiBase)) {
            showPlaybackFailure("não foi possível retomar a transmissão")
            return
        }
        // These are read before re-preparing so playback resumes at the same spot, and only if it
        // was playing.
        val restoredPosition = exo.currentPosition.coerceAtLeast(0L)
        val shouldResume = exo.playWhenReady
        currentVideoUrl = replacement
        playbackCandidates = buildPlaybackCandidates(replacement)
        activeCandidateIndex = 0
        startPositionMs = restoredPosition
        pendingStartPositionMs = restoredPosition
        resumeApplied = false
        // The intent and, for episodes, the in-range episode list entry are updated to the renewed
        // URL.
        intent.putExtra("extra_video_url", replacement)
        if (ticket.identity.kind == "episode") {
            episodeUrls?.takeIf { episodeIndex in it.indices }?.set(episodeIndex, replacement)
        }
        PerformanceTrace.event("player_ticket_renewed", "kind=${ticket.identity.kind}, id=${ticket.identity.publicId}")
        prepareActiveCandidate(exo, false, shouldResume)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so it is not reported as a playback failure.
        throw cancellation
    } catch (ignored: Exception) {
        if (stillCurrent(exo, episodeIndex, selectedVersion, attempt, apiBase)) {
            showPlaybackFailure("não foi possível retomar a transmissão")
        }
    } finally {
        // Release the recovery slot only if this attempt still owns it.
        if (nativeTicketRecovery.accepts(attempt, observedUrl, ticket.identity)) {
            nativeTicketRecovery.complete(attempt)
            nativeTicketRequest = null
            retryPending = false
        }
    }
}

private fun PlayerActivity.stillCurrent(
    player: ExoPlayer,
    index: Int,
    version: Int,
    attempt: NativeTicketRecoveryGate.Attempt,
    apiBase: String,
): Boolean {
    if (!isUiAlive() ||
        !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
        isAnyRemotePlayback() ||
        this.player != player ||
        currentIndex != index ||
        selectedMovieSource != version
    ) return false
    // A blank activeMediaUrl falls back to currentVideoUrl for both the URL and its parsed
    // identity.
    return nativeTicketRecovery.accepts(
        attempt,
        activeMediaUrl.ifBlank { currentVideoUrl },
        NativeTicketRecoveryPolicy.parse(activeMediaUrl.ifBlank { currentVideoUrl }, apiBase)?.identity,
    )
}
