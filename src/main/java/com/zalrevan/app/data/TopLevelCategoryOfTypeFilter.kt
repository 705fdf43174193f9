/*
 * Keeps only categories whose normalized type matches the requested type and whose id is greater
 * than zero.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category

private class TopLevelCategoryOfTypeFilter(
    private val repository: ContentRepository,
    private val type: String
) : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean =
        repository.normalizeCategoryType(category.type) == type && category.id > 0
}
