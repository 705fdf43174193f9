/*
 * Maps a category to its subcategory key, or to null when its type does not normalize.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category

internal class HomeCategoryKeyMapper(
    private val viewModel: HomeViewModel
) : (Category) -> String? {
    override fun invoke(c: Category): String? {
        val type = viewModel.normalizeHomeCategoryType(c.type) ?: return null
        return viewModel.subcategoryKey(type, c.id)
    }
}
