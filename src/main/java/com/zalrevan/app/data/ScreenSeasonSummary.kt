/*
 * One season's number and its episode count, mapped from `episodes_count`.
 */
package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName

data class ScreenSeasonSummary(
    val number: Int,
    @SerializedName("episodes_count") val episodesCount: Int = 0,
)
