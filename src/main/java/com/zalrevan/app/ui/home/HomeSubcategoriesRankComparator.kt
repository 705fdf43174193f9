/*
 * Orders categories by their position in a rank map, looked up by the view model's subcategory key
 * for the given type and category id.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category

// Categories without a rank entry sort after all ranked ones.
internal class HomeSubcategoriesRankComparator(
    private val rank: Map<String, Int>,
    private val viewModel: HomeViewModel,
    private val type: String
) : Comparator<Category> {
    override fun compare(o1: Category, o2: Category): Int {
        val r1 = rank[viewModel.subcategoryKey(type, o1.id)] ?: Int.MAX_VALUE
        val r2 = rank[viewModel.subcategoryKey(type, o2.id)] ?: Int.MAX_VALUE
        // compareValues avoids the overflow that subtracting an Int.MAX_VALUE fallback would
        // cause.
        return compareValues(r1, r2)
    }
}
