/*
 * Seeks the active playback to the given position, then schedules the controls to hide.
 */
package com.zalrevan.app.ui.player

internal class SkipIntroSeekAction(
    private val activity: PlayerActivity,
) : Function1<Long, Unit> {
    override fun invoke(position: Long) {
        activity.seekActiveTo(position)
        activity.scheduleHideControls()
    }
}
