/*
 * Wraps a CategoryMenuPolicy so it can serve as a category predicate. The result comes straight
 * from shouldExposeCategory.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryMenuPolicy

private class ExposeCategoryRef9(private val policy: CategoryMenuPolicy) :
    (Category) -> Boolean {
    override fun invoke(category: Category): Boolean =
        policy.shouldExposeCategory(category)
}
