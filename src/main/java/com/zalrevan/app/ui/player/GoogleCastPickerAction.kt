/*
 * A no-argument callback that calls showGoogleCastPicker on the held PlayerActivity.
 */
package com.zalrevan.app.ui.player

internal class GoogleCastPickerAction(
    private val activity: PlayerActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.showGoogleCastPicker()
    }
}
