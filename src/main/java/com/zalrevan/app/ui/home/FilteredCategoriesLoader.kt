/*
 * Passes a given cached category list through the view model's adult category filter.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category

internal class FilteredCategoriesLoader(
    private val model: HomeViewModel,
    private val cachedCategories: List<Category>
) {
    operator fun invoke(): List<Category> = model.filterAdultCategories(cachedCategories)
}
