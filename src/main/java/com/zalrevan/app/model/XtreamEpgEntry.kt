/*
 * Describes one programme-guide entry as Gson reads it from JSON. Every field is a nullable string
 * read through FlexibleNullableStringAdapter, so callers must parse the times and the now-playing
 * flag themselves.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalrevan.app.data.FlexibleNullableStringAdapter

/**
 * Gson accepts any key listed in value or alternate when reading; if one payload carries two of
 * them, the one read last wins. Writing always uses the value name.
 */
data class XtreamEpgEntry(
    @SerializedName(value = "id", alternate = ["epg_id", "epgId"])
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val id: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val title: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val description: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val start: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val end: String? = null,
    @SerializedName(value = "start_timestamp", alternate = ["startTimestamp", "start_ts"])
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val startTimestamp: String? = null,
    @SerializedName(value = "stop_timestamp", alternate = ["stopTimestamp", "end_timestamp", "endTimestamp", "stop_ts"])
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val stopTimestamp: String? = null,
    @SerializedName(value = "now_playing", alternate = ["nowPlaying", "is_now", "isNow"])
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val nowPlaying: String? = null
)
