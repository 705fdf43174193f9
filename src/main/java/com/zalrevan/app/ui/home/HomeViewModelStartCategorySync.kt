/*
 * After a 20-second delay, authenticates and fetches home categories, then applies any non-empty
 * result. Cancellation propagates, and other failures are ignored.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ContentRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun HomeViewModel.startCategorySync() {
    delay(20_000L)
    try {
        repository.ensureAuthenticated()
        val categoriesWereRefreshedRecently = ContentRepository.categoriesWereRefreshedRecently(
            HomeViewModel.HOME_CATEGORY_TYPES,
            60_000L
        )
        // True is passed only when categories were not refreshed within the last 60 seconds.
        val categories = repository.getHomeCategories(!categoriesWereRefreshedRecently)
        if (categories.isNotEmpty()) applyServerCategorySnapshot(categories)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Exception) {
        // Background sync failures are ignored; the current categories stay in place.
    }
}
