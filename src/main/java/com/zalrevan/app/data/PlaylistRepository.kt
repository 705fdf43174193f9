/*
 * Tells startup code how current the account's on-device catalogue (LocalCatalogStore, one SQLite
 * file per process) is, so HomeStartupSnapshot can read category shelves from it before the
 * network answers. The clock is read once per shelf: the store, the account key and the last time
 * the account's category list was checked against the server (0 when never).
 */
package com.zalrevan.app.data

import android.content.Context

object PlaylistRepository {
    class CacheClock(val store: LocalCatalogStore, val account: String, val checkedAtMs: Long)

    suspend fun cacheClock(app: Context, account: String): CacheClock {
        val store = LocalCatalogStore.getInstance(app)
        return CacheClock(store, account, store.checkedAt(account, LocalCatalogStore.CATEGORIES) ?: 0L)
    }
}
