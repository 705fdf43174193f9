/*
 * Decides which categories appear on home, using one of two rule sets chosen by the view model's
 * panelCanonicalMode flag.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryMenuPolicy

internal class HomeCategoryVisibilityFilter(
    private val viewModel: HomeViewModel
) : (Category) -> Boolean {
    override fun invoke(c: Category): Boolean {
        return if (viewModel.panelCanonicalMode) {
            c.id > 0 && c.isActive &&
                    viewModel.normalizeHomeCategoryType(c.type) != null &&
                    viewModel.shouldRenderCanonicalCategoryRail(c)
        } else {
            // Otherwise drops categories with adult names, those the menu policy hides from home,
            // and those whose normalized display name is a generic curated name.
            c.id > 0 && c.isActive &&
                    !viewModel.isAdultCategory(c.name) &&
                    CategoryMenuPolicy.shouldShowOnHome(c) &&
                    CategoryMenuPolicy.normalizeDisplayName(c.name) !in HomeViewModel.GENERIC_CURATED_CATEGORY_NAMES
        }
    }
}
