/*
 * Builds compact id|label tokens from channels and asks the server which one to use for a game.
 */
package com.zalrevan.app.data

/**
 * Lowercases, folds accents, spells out symbols and collapses every other run to one space, then
 * trims and keeps 64 chars, so no comma or pipe survives in the label; "ESPN 4K+" gives "espn four
 * k plus".
 */
private val selectFootballChannelTransform: (FootballChannel) -> String = { channel ->
    val normalized = channel.label.lowercase()
        .replace("á", "a").replace("à", "a").replace("ã", "a").replace("â", "a")
        .replace("é", "e").replace("ê", "e")
        .replace("í", "i")
        .replace("ó", "o").replace("õ", "o").replace("ô", "o")
        .replace("ú", "u")
        .replace("ç", "c")
        .replace("+", " plus ")
        .replace("4k", "four k")
        .replace("%", " percent ")
        .replace("&", " and ")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
        .take(64)
    "${channel.id}|$normalized"
}

// Sends at most the first 24 channels, comma-separated, for the server to pick from.
internal suspend fun ScreenApiService.selectFootballChannel(
    channels: List<FootballChannel>,
    gameId: String,
): FootballSelection = selectFootballChannel(
    channels.take(24).joinToString(",", transform = selectFootballChannelTransform),
    gameId,
)
