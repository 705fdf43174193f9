/*
 * Forces a refresh of the ten home movies through the repository.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal class HomeMoviesRefresher(
    private val model: HomeViewModel
) {
    suspend fun load(): List<Content> = model.repository.refreshHomeMovies(10)
}
