/*
 * Keeps active categories with a positive id whose normalized type equals the given type and that
 * the view model allows as a canonical rail.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category

internal class HomeSubcategoryFilter(
    private val viewModel: HomeViewModel,
    private val type: String
) : (Category) -> Boolean {
    override fun invoke(c: Category): Boolean {
        return c.id > 0 && c.isActive &&
                viewModel.normalizeHomeCategoryType(c.type) == type &&
                viewModel.shouldRenderCanonicalCategoryRail(c)
    }
}
