/*
 * Fetches ten home movies through the view model's repository.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal class HomeMoviesLoader(
    private val model: HomeViewModel
) {
    suspend fun load(): List<Content> {
        return model.repository.getHomeMovies(10, null)
    }
}
