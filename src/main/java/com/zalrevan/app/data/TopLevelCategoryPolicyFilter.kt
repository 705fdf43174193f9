/*
 * Wraps CategoryMenuPolicy as a function object, so top-level categories can be filtered by its
 * exposure rule.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryMenuPolicy

private class TopLevelCategoryPolicyFilter(
    private val policy: CategoryMenuPolicy
) : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean = policy.shouldExposeCategory(category)
}
