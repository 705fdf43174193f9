/*
 * Builds a new cached home snapshot whose four lists each pass through the view model's content
 * sanitizer with the flag true.
 */
package com.zalrevan.app.ui.home

internal class SanitizedCachedHome(
    private val model: HomeViewModel,
    private val snapshot: HomeViewModel.CachedHomeCore
) {
    operator fun invoke(): HomeViewModel.CachedHomeCore = HomeViewModel.CachedHomeCore(
        movies = model.sanitizeContents(snapshot.movies, true),
        series = model.sanitizeContents(snapshot.series, true),
        animes = model.sanitizeContents(snapshot.animes, true),
        doramas = model.sanitizeContents(snapshot.doramas, true)
    )
}
