/*
 * Sync result holding a success flag, acknowledged ids and favorite entries.
 */
package com.zalrevan.app.data

data class FavoriteSyncResponse(val ok: Boolean, val acknowledged: List<String>, val entries: List<FavoriteEntry>)
