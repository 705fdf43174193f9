/*
 * One catch-up ("replay") recording offered with a content item: the label shown for it, the URL
 * it plays from and, when known, its length in seconds. ContentRepository bounds each one (label
 * 120 characters, URL 2,048, a length of 0 or below becomes null) and keeps at most 16 per item.
 */
package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName

data class ContentReplayStream(
    val label: String,
    @SerializedName("replay_url") val replayUrl: String,
    @SerializedName("duration_seconds") val durationSeconds: Long? = null,
)
