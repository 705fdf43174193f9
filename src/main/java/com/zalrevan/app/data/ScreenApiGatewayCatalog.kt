/*
 * Fetches one catalog page with the limit clamped, so 0 becomes 1 and 250 becomes 100.
 */
package com.zalrevan.app.data

import kotlin.ranges.coerceIn

internal suspend fun catalogPage(api: ScreenApiService, type: String, categoryId: Int?, cursor: String?, limit: Int): ScreenPageResponse =
    api.catalog(type, categoryId, cursor, limit.coerceIn(1, 100))
