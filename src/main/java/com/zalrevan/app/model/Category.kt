/*
 * Holds one content category as read from JSON, with SerializedName mapping snake_case keys onto
 * camelCase properties.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.SerializedName

/**
 * Constructor defaults give parentId 0, active and not adult.
 */
data class Category(
    val id: Int,
    val name: String,
    val type: String? = null,
    @SerializedName("parent_id") val parentId: Int = 0,
    @SerializedName("bouquet_id") val bouquetId: Int? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("is_adult") val isAdult: Boolean = false,
    @SerializedName("streams_count") val streamsCount: Int? = null,
    /** Rank among root categories when the catalogue is supplemented, highest first; 0 when unsent. */
    @SerializedName("preference_score") val preferenceScore: Int = 0
)
