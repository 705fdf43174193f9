/*
 * Reads the cached home lists for a user. It returns null unless the store reports a usable
 * snapshot for that username.
 */
package com.zalrevan.app.ui.home

internal class CachedHomeSnapshotLoader(
    private val model: HomeViewModel,
    private val username: String
) {
    operator fun invoke(): HomeViewModel.CachedHomeCore? {
        if (!model.homeCacheStore.hasUsableSnapshot(username)) return null
        val movies = model.homeCacheStore.readContents("home_movies")
        val series = model.homeCacheStore.readContents("home_series")
        // Only movies and series decide usability. Animes and doramas are read afterwards and may
        // be empty.
        if (movies.isEmpty() && series.isEmpty()) return null
        return HomeViewModel.CachedHomeCore(
            movies = movies,
            series = series,
            animes = model.homeCacheStore.readContents("home_animes"),
            doramas = model.homeCacheStore.readContents("home_doramas")
        )
    }
}
