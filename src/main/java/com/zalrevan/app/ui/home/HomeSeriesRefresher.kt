/*
 * Forces a refresh of the ten home series through the repository.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal class HomeSeriesRefresher(
    private val model: HomeViewModel
) {
    suspend fun load(): List<Content> = model.repository.refreshHomeSeries(10)
}
