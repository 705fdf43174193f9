/*
 * Callable wrapper that calls the activity's showControls each time.
 */
package com.zalrevan.app.ui.player

internal class ShowControlsAction(
    private val activity: PlayerActivity
) : () -> Unit {
    override fun invoke() {
        activity.showControls()
    }
}
