/*
 * Calls provider with blank cursors sent as null and the limit clamped to 1..100, so 250 becomes
 * 100.
 */
package com.zalrevan.app.data

private suspend fun ScreenApiService.requestProvider(
    safeKey: String,
    cursor: String?,
    limit: Int,
): ScreenProviderResponse = provider(safeKey, cursor?.takeIf { it.isNotBlank() }, limit.coerceIn(1, 100))
