/*
 * Predicate keeping categories whose normalized type equals the given type and whose id is
 * positive, rejecting zero or negative ids.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category

private class VisibleCategoryOfTypeFilter(
    private val repository: ContentRepository,
    private val type: String
) : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean =
        repository.normalizeCategoryType(category.type) == type && category.id > 0
}
