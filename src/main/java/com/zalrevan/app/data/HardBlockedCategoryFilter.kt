/*
 * Flags a category when its isAdult flag is set or CategoryMenuPolicy classes its name as
 * hard-blocked content. Either condition alone is enough.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryMenuPolicy

private object HardBlockedCategoryFilter : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean =
        category.isAdult || CategoryMenuPolicy.isHardBlockedContentCategory(category.name)
}
