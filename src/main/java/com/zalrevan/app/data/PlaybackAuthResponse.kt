package com.zalrevan.app.data

import com.google.gson.JsonObject

/**
 * Parsed playback auth payload plus an optional server time in milliseconds.
 */
data class PlaybackAuthResponse(
    val body: JsonObject,
    val serverNowMs: Long?,
)
