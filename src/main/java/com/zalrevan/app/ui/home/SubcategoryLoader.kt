/*
 * Loads a ten-item preview for one category of the given type, choosing the repository's refresh
 * call or its ordinary get call by the request's forceRefresh flag.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content

internal class SubcategoryLoader(
    private val model: HomeViewModel,
    private val request: HomeViewModel.SubcategoryLoadRequest,
    private val type: String,
    private val category: Category
) {
    suspend fun load(): List<Content> {
        // Both branches pass the same type, id, name and count, so only the fetch path differs.
        return if (request.forceRefresh) {
            model.repository.refreshHomeCategoryPreview(
                type,
                category.id,
                category.name,
                10
            )
        } else {
            model.repository.getHomeCategoryPreview(
                type,
                category.id,
                category.name,
                10
            )
        }
    }
}
