/*
 * Private wrapper passing query, type, cursor and safeLimit to search unchanged, with no
 * blank-cursor filtering.
 */
package com.zalrevan.app.data

private suspend fun ScreenApiService.requestSearch(
    normalized: String,
    type: String,
    cursor: String?,
    safeLimit: Int,
): ScreenPageResponse = search(normalized, type, cursor, safeLimit)
