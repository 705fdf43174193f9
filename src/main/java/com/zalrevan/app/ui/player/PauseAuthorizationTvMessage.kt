/*
 * Callback that hands each authorization message to PlayerActivity.showTvMessage for display.
 */
package com.zalrevan.app.ui.player

internal class PauseAuthorizationTvMessage(
    private val receiver: PlayerActivity
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        receiver.showTvMessage(message)
    }
}
