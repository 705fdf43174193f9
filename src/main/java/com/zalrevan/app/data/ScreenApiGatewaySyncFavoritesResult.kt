/*
 * Sends a favorites sync with the caller's token, not the gateway's.
 */
package com.zalrevan.app.data

internal suspend fun ScreenApiService.syncFavoritesResult(
    bearerToken: String,
    body: FavoriteSyncRequest,
): FavoriteSyncResponse = syncFavorites("Bearer $bearerToken", body)
