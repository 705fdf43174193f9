/*
 * Function object that passes each message string to the activity's showTvMessage.
 */
package com.zalrevan.app.ui.player

internal class DispatchKeyEventTvMessage1(
    private val receiver: PlayerActivity
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        receiver.showTvMessage(message)
    }
}
