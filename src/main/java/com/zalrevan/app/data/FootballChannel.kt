/*
 * One channel that shows a football game, as the Screen API lists it under a game's "channels":
 * the live stream id played through ScreenApiGateway.play("live", id), the name shown on its
 * button and in the player, and the label sent (normalised, "42|espn four k") when asking the
 * server which channel to use. Defaults keep a channel without a key usable by Gson.
 */
package com.zalrevan.app.data

data class FootballChannel(
    val id: Int = 0,
    val name: String = "",
    val label: String = "",
)
