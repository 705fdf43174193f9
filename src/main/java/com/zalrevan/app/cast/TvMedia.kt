/*
 * Describes one item to play on a TV, including position, duration and autoplay.
 */
package com.zalrevan.app.cast

data class TvMedia(
    val url: String,
    val title: String,
    val mimeType: String,
    val isLive: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val autoplay: Boolean
)
