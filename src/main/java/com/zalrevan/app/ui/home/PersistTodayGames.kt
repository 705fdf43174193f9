/*
 * Writes today's games list to homeCacheStore under the owner, and errors are not caught here.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal suspend fun HomeViewModel.persistTodayGames(owner: String, fresh: List<Content>) {
    homeCacheStore.writeTodayGames(owner, fresh)
}
