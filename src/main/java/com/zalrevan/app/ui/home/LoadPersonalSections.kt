/*
 * Awaits pending watch-progress writes so that continueWatching is current, then pairs it with at
 * most ten saved-list items.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal suspend fun HomeViewModel.loadPersonalSections(): Pair<List<Content>, List<Content>> {
    watchProgressStore.awaitPendingWrites()
    return watchProgressStore.getContinueWatching() to myListStore.getAll().take(10)
}
