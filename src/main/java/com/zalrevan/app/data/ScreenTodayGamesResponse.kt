/*
 * Today's games as Content items, plus the response's optional timezone, `generated_at` timestamp
 * string and version.
 */
package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName
import com.zalrevan.app.model.Content

data class ScreenTodayGamesResponse(
    val items: List<Content> = emptyList(),
    val timezone: String? = null,
    @SerializedName("generated_at") val generatedAt: String? = null,
    val version: Int? = null,
)
