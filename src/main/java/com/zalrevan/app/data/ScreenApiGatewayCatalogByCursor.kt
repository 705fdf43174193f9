/*
 * Normalizes the page size and cursor, then fetches one catalog page.
 */
package com.zalrevan.app.data

import kotlin.ranges.coerceIn

internal suspend fun catalogByCursor(
    api: ScreenApiService,
    type: String,
    categoryId: Int?,
    cursor: String?,
    limit: Int,
): ScreenPageResponse {
    val safeLimit = limit.coerceIn(1, 100)
    // A blank cursor such as "  " is sent as null, the same as no cursor.
    val safeCursor = cursor?.takeIf { it.isNotBlank() }
    return api.catalog(type, categoryId, safeCursor, safeLimit)
}
