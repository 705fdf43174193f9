/*
 * Fetches detail for a content item by type, passing only content.id.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal suspend fun ScreenApiService.detailRemoteCall(
    type: String,
    content: Content
): ScreenDetailResponse = detail(type, content.id)
