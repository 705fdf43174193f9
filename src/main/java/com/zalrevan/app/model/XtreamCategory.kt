/*
 * Gson reads category records whose field names and value types differ from server to server. Each
 * property lists several alternate JSON keys, and a Flexible adapter converts whatever raw value
 * is found into the declared Int or String type.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalrevan.app.data.FlexibleIntAdapter
import com.zalrevan.app.data.FlexibleNullableIntAdapter
import com.zalrevan.app.data.FlexibleNullableStringAdapter

/**
 * Only id has no Kotlin default. If one object holds more than one of a property's listed keys,
 * Gson keeps the value it reads last. The adult flag stays a nullable string, so callers must read
 * its meaning themselves.
 */
data class XtreamCategory(
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName(value = "category_id", alternate = ["categoryId", "id", "group_id", "groupId", "cat_id", "catId"])
    val id: Int,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "category_name", alternate = ["categoryName", "name", "title", "group_name", "groupName", "group_title", "groupTitle"])
    val name: String? = null,
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName(value = "parent_id", alternate = ["parentId", "parent", "parent_category_id", "parentCategoryId"])
    val parentId: Int = 0,
    @JsonAdapter(FlexibleNullableIntAdapter::class)
    @SerializedName(value = "streams_count", alternate = ["stream_count", "streamsCount", "streamCount", "total_streams", "totalStreams", "content_count", "contents_count", "items_count", "channels_count", "movies_count", "series_count"])
    val streamsCount: Int? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "is_adult", alternate = ["isAdult", "adult"])
    val isAdult: String? = null
)
