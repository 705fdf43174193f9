/*
 * Function object that passes each message string to the activity's showTvMessage.
 */
package com.zalrevan.app.ui.player

internal class PlayKeyTvMessage(
    private val receiver: PlayerActivity
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        receiver.showTvMessage(message)
    }
}
