/*
 * Loads a category's content by passing the request to the preview loader.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal suspend fun HomeViewModel.loadCategoryStreamPreview(request: HomeViewModel.CategoryRequest): List<Content> =
    loadCategoryPreview(request)
