/*
 * Holds the playback details for a stream, with an optional container extension.
 */
package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName

/**
 * Gson fills url from any of four JSON keys; if several appear, the last one read wins.
 */
data class ScreenPlayResponse(
    @SerializedName(value = "url", alternate = ["direct_source", "source_url", "stream_url"])
    val url: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null
)
