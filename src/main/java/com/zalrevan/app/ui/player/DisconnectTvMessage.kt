/*
 * Adapts PlayerActivity.showTvMessage into a String callback that forwards each message unchanged.
 */
package com.zalrevan.app.ui.player

internal class DisconnectTvMessage(
    private val activity: PlayerActivity,
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        activity.showTvMessage(message)
    }
}
