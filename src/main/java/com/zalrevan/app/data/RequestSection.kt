/*
 * Calls section with blank cursors sent as null and the limit clamped to 1..100, so 0 becomes 1.
 */
package com.zalrevan.app.data

private suspend fun ScreenApiService.requestSection(
    key: String,
    cursor: String?,
    limit: Int,
): ScreenPageResponse = section(key, cursor?.takeIf { it.isNotBlank() }, limit.coerceIn(1, 100))
