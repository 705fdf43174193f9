package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName
import com.zalrevan.app.model.Content

/** Resposta paginada do catálogo de um provedor. */
data class ScreenProviderResponse(
    @SerializedName("provider_key") val providerKey: String = "",
    val title: String = "",
    @SerializedName("series_category_id") val seriesCategoryId: Int? = null,
    @SerializedName("movies_indexed") val moviesIndexed: Boolean = false,
    @SerializedName("provider_catalog_phase") val providerCatalogPhase: String? = null,
    @SerializedName("top_rated") val topRated: ScreenProviderTopRatedSection? = null,
    val items: List<Content> = emptyList(),
    @SerializedName("next_cursor") val nextCursor: String? = null,
    @SerializedName("next_offset") val nextOffset: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false,
    val version: Int = 8,
)
