/*
 * Removes the queued hideControlsRunnable from the activity's handler so a scheduled hide won't
 * run.
 */
package com.zalrevan.app.ui.player

internal class CancelHideControls(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        activity.handler.removeCallbacks(activity.hideControlsRunnable)
    }
}
