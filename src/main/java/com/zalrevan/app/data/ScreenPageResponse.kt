/*
 * Holds one page of section items, reading snake_case JSON names through Gson annotations.
 */
package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName
import com.zalrevan.app.model.Content

/**
 * Paging can continue from either nextCursor or nextOffset; when absent, nextOffset is 0, hasMore
 * is false and version is 5.
 */
data class ScreenPageResponse(
    val items: List<Content> = emptyList(),
    @SerializedName("section_key") val sectionKey: String? = null,
    @SerializedName("next_cursor") val nextCursor: String? = null,
    @SerializedName("next_offset") val nextOffset: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false,
    val version: Long = 5L
)
