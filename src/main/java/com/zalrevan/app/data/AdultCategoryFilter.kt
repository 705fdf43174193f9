/*
 * Flags a category as adult when its isAdult flag is set or CategoryMenuPolicy treats its name as
 * an adult label. Either one is enough.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryMenuPolicy

private object AdultCategoryFilter : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean =
        category.isAdult || CategoryMenuPolicy.isAdultLabel(category.name)
}
