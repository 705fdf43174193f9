/*
 * A callback that moves focus to the play/pause button of the activity's view binding.
 */
package com.zalrevan.app.ui.player

internal class PlayPauseFocusAction(
    private val activity: PlayerActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.binding.btnPlayPause.requestFocus()
    }
}
