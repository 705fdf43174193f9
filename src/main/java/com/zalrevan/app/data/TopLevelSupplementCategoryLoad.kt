/*
 * Fetches up to 72 home items for one category, dispatching on the type string: "vod" fetches
 * movies, "series" fetches series and "live" fetches live items, each filtered by the category's
 * id.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content

internal class TopLevelSupplementCategoryLoad(
    private val type: String,
    private val repository: ContentRepository,
    private val category: Category,
) {
    /**
     * Any other type string, matched exactly, yields an empty list without calling the repository.
     */
    suspend operator fun invoke(): List<Content> = when (type) {
                "vod" -> repository.getHomeMovies(
                    limit = 72,
                    categoryId = category.id,
                )

                "series" -> repository.getHomeSeries(
                    limit = 72,
                    categoryId = category.id,
                )

                "live" -> repository.getHomeLive(
                    limit = 72,
                    categoryId = category.id,
                )

                else -> emptyList()
            }
}
