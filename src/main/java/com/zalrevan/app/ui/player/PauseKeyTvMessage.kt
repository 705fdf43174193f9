/*
 * Callback that forwards every received message to PlayerActivity.showTvMessage unchanged.
 */
package com.zalrevan.app.ui.player

internal class PauseKeyTvMessage(
    private val receiver: PlayerActivity
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        receiver.showTvMessage(message)
    }
}
