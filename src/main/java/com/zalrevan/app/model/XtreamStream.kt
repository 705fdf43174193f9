/*
 * Describes one catalog entry as Gson reads it from JSON whose key names and value types vary
 * between sources. Each property accepts several key spellings, and most pass through the Flexible
 * adapters instead of Gson's default conversion, so values in unexpected shapes can still bind.
 * Almost every field stays a nullable string, which leaves parsing ratings, years, dates and flags
 * to the code that reads them.
 */
package com.zalrevan.app.model

import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalrevan.app.data.FlexibleIntAdapter
import com.zalrevan.app.data.FlexibleIntListAdapter
import com.zalrevan.app.data.FlexibleNullableStringAdapter

/**
 * Category data is kept in three forms. primaryCategoryIds comes from the singular
 * category_id-style keys, categoryIds from the plural list keys, and category stays a raw
 * JsonElement whose shape the caller must inspect. If one object carries two spellings of the same
 * property, such as stream_icon and cover, Gson binds whichever it reads last. isAdult is a
 * string, not a boolean.
 */
data class XtreamStream(
    @JsonAdapter(FlexibleIntAdapter::class)
    @SerializedName(value = "stream_id", alternate = ["streamId", "id"])
    val id: Int,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val name: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "stream_icon", alternate = ["streamIcon", "icon", "cover"])
    val icon: String? = null,
    @JsonAdapter(FlexibleIntListAdapter::class)
    @SerializedName(value = "category_id", alternate = ["categoryId", "group_id", "groupId", "cat_id", "catId"])
    val primaryCategoryIds: List<Int>? = null,
    @JsonAdapter(FlexibleIntListAdapter::class)
    @SerializedName(
        value = "category_ids",
        alternate = ["categoryIds", "categories", "category_id_list", "category_list", "group_ids", "groupIds", "category_groups", "categoryGroups", "bouquet_ids", "bouquetIds"]
    )
    val categoryIds: List<Int>? = null,
    @SerializedName("category")
    val category: JsonElement? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "category_name", alternate = ["categoryName", "category_title", "categoryTitle", "group_name", "groupName", "group_title", "groupTitle"])
    val categoryName: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "stream_type", alternate = ["streamType", "type"])
    val streamType: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class) val rating: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class) val year: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "tmdb_id", alternate = ["tmdb", "tmdbId"])
    val tmdbId: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "container_extension", alternate = ["containerExtension", "extension"])
    val extension: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "direct_source", alternate = ["directSource", "source_url", "sourceUrl"])
    val directSource: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "added", alternate = ["added_at", "created_at", "createdAt"])
    val added: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    @SerializedName(value = "is_adult", alternate = ["isAdult", "adult"])
    val isAdult: String? = null
)
