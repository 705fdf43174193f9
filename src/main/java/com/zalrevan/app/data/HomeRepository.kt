/*
 * Loads what HomeStartupSnapshot prepares during the splash or login: the home rows the last
 * session saved for the signed-in user (HomeCacheStore: movies, series, animes and doramas, up to
 * 10 items each, and the categories), and a category's shelf from the on-device catalogue (at
 * most 10 items of that category, in catalogue order). Nothing here touches the network; rows
 * keep their saved order, so the seed changes nothing.
 */
package com.zalrevan.app.data

import android.content.Context
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content

object HomeRepository {
    private const val SHELF_ITEMS = 10

    /**
     * Null when no user is signed in or HomeCacheStore has no usable snapshot for them (another
     * user's, or older than 7 days); the snapshot then prepares nothing.
     */
    fun loadStartupCore(app: Context, seed: Long): HomeStartupSnapshot.Core? {
        val username = ApiClient.username ?: return null
        val store = HomeCacheStore(app)
        if (!store.hasUsableSnapshot(username)) return null
        return HomeStartupSnapshot.Core(
            movies = store.readContents(HomeCacheStore.KEY_MOVIES),
            series = store.readContents(HomeCacheStore.KEY_SERIES),
            animes = store.readContents(HomeCacheStore.KEY_ANIMES),
            doramas = store.readContents(HomeCacheStore.KEY_DORAMAS),
            categories = store.readCategories(),
        )
    }

    /**
     * Empty when the category has no type or the account's catalogue was never checked.
     */
    suspend fun loadCategoryShelf(category: Category, seed: Long, cacheClock: PlaylistRepository.CacheClock): List<Content> {
        val kind = category.type ?: return emptyList()
        if (cacheClock.checkedAtMs <= 0L) return emptyList()
        return cacheClock.store.select(cacheClock.account, kind, setOf(category.id)).take(SHELF_ITEMS)
    }
}
