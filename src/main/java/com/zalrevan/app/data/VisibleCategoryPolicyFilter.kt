/*
 * Adapts CategoryMenuPolicy into a plain predicate, so a category filter can take this object
 * directly.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryMenuPolicy

private class VisibleCategoryPolicyFilter(
    private val policy: CategoryMenuPolicy
) : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean = policy.shouldExposeCategory(category)
}
