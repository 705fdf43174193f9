/*
 * Holds the home screen reply: fixed content lists, categories, and named rails with an ordering
 * list. Every collection defaults to empty and every flag to false when omitted.
 */
package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content

/**
 * Gson binds fields by name, so lists like top10 use their own keys, while rail_order, lazy_rails
 * and panel_canonical map snake_case keys.
 */
data class ScreenHomeResponse(
    val featured: List<Content> = emptyList(),
    val launches: List<Content> = emptyList(),
    val top10: List<Content> = emptyList(),
    val movies: List<Content> = emptyList(),
    val series: List<Content> = emptyList(),
    val animes: List<Content> = emptyList(),
    val doramas: List<Content> = emptyList(),
    val live: List<Content> = emptyList(),
    val categories: List<Category> = emptyList(),
    val rails: Map<String, List<Content>> = emptyMap(),
    @SerializedName("rail_order") val railOrder: List<String> = emptyList(),
    @SerializedName("lazy_rails") val lazyRails: Boolean = false,
    @SerializedName("panel_canonical") val panelCanonical: Boolean = false,
    val version: String? = null,
)
