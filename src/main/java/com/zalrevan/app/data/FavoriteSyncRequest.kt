/*
 * Groups favorite operations into a single sync request.
 */
package com.zalrevan.app.data

data class FavoriteSyncRequest(val operations: List<FavoriteOperation>)
