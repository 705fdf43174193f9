package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName
import com.zalrevan.app.model.Content

/** Seção `top_rated` do catálogo de um provedor. */
data class ScreenProviderTopRatedSection(
    @SerializedName("section_key") val sectionKey: String = "top_rated",
    val title: String = "Os 10 mais bem avaliados",
    val items: List<Content> = emptyList(),
    @SerializedName("has_more") val hasMore: Boolean = false,
)
