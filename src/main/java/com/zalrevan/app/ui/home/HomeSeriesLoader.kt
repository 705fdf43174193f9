/*
 * Fetches ten home series through the view model's repository.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal class HomeSeriesLoader(
    private val model: HomeViewModel
) {
    suspend fun load(): List<Content> {
        return model.repository.getHomeSeries(10, null)
    }
}
