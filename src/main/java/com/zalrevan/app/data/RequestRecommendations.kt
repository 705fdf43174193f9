/*
 * Requests recommendations using only the content's id, passing type and safeLimit through
 * unchanged.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal suspend fun ScreenApiService.requestRecommendations(
    type: String,
    content: Content,
    safeLimit: Int,
): ScreenRecommendationsResponse = recommendations(type, content.id, safeLimit)
