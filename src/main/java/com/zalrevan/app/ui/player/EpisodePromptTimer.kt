/*
 * Drives a ten-second next-episode countdown. Each one-second tick rewrites the dialog text, and
 * finishing cancels the prompt and then plays the next episode.
 */
package com.zalrevan.app.ui.player

import android.os.CountDownTimer

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle

class EpisodePromptTimer(
    private val dialog: AlertDialog,
    private val activity: PlayerActivity,
    private val expectedIndex: Int
) : CountDownTimer(10_000L, 1_000L) {
    override fun onTick(millisUntilFinished: Long) {
        // Rounds up to whole seconds, so 9001 ms shows 10 and 9000 ms shows 9.
        dialog.setMessage("Começa em ${(millisUntilFinished + 999L) / 1_000L} segundos.")
    }

    override fun onFinish() {
        // Only advance if the prompt is still relevant and the player is in the foreground.
        if (dialog.isShowing && activity.currentIndex == expectedIndex) {
            // When the activity is not resumed, the prompt stays open and nothing advances.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
            activity.cancelEpisodePrompt()
            activity.playNextEpisode()
        }
    }
}
