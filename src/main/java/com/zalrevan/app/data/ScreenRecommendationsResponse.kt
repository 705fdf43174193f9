package com.zalrevan.app.data

import com.zalrevan.app.model.Content

/** Recomendações em `items`. */
data class ScreenRecommendationsResponse(
    val items: List<Content> = emptyList(),
)
