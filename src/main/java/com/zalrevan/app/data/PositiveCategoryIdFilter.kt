/*
 * Keeps categories whose id is above zero, so zero and negative ids are dropped.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category

private object PositiveCategoryIdFilter : (Category) -> Boolean {
    override fun invoke(category: Category): Boolean = category.id > 0
}
