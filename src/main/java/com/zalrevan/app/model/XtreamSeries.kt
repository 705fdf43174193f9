/*
 * Describes one series entry from an Xtream-style listing, as Gson maps it from JSON. Each field
 * accepts several key spellings through alternate names. Most fields go through the Flexible
 * adapters instead of Gson's default conversion, so one model covers servers that name or type
 * fields differently. The category field is kept as an undecoded JsonElement, so any JSON shape
 * there is accepted.
 */
package com.zalrevan.app.model

import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalrevan.app.data.FlexibleIntAdapter
import com.zalrevan.app.data.FlexibleIntListAdapter
import com.zalrevan.app.data.FlexibleNullableStringAdapter
import com.zalrevan.app.data.FlexibleStringListAdapter

/**
 * Gson reads each field from whichever listed key appears; if several alternates occur in one
 * object, the last one read wins, and serialization writes the value name. The singular category
 * keys fill primaryCategoryIds and the plural ones fill categoryIds, both as lists, so an entry
 * may carry ids in either or both. Because id has no default, Kotlin makes no no-arg constructor,
 * so Gson skips the declared defaults: absent keys leave fields null and id 0.
 */
data class XtreamSeries(
    @SerializedName(value = "series_id", alternate = ["seriesId", "stream_id", "id"])
    @JsonAdapter(FlexibleIntAdapter::class)
    val id: Int,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val name: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val cover: String? = null,
    @SerializedName(
        value = "category_id",
        alternate = ["categoryId", "group_id", "groupId", "cat_id", "catId"]
    )
    @JsonAdapter(FlexibleIntListAdapter::class)
    val primaryCategoryIds: List<Int>? = null,
    @SerializedName(value = "category_ids", alternate = ["categoryIds", "categories", "category_id_list", "category_list", "group_ids", "groupIds", "category_groups", "categoryGroups", "bouquet_ids", "bouquetIds"])
    @JsonAdapter(FlexibleIntListAdapter::class)
    val categoryIds: List<Int>? = null,
    @SerializedName("category")
    val category: JsonElement? = null,
    @SerializedName(
        value = "category_name",
        alternate = ["categoryName", "category_title", "categoryTitle", "group_name", "groupName", "group_title", "groupTitle"]
    )
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val categoryName: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val rating: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val year: String? = null,
    @SerializedName(value = "tmdb_id", alternate = ["tmdb", "tmdbId"])
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val tmdbId: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val plot: String? = null,
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val genre: String? = null,
    @JsonAdapter(FlexibleStringListAdapter::class)
    @SerializedName("backdrop_path")
    val backdropPath: List<String>? = null,
    @SerializedName(value = "last_modified", alternate = ["added", "added_at", "created_at", "updated_at"])
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val added: String? = null,
    @SerializedName(value = "is_adult", alternate = ["isAdult", "adult"])
    @JsonAdapter(FlexibleNullableStringAdapter::class)
    val isAdult: String? = null
)
