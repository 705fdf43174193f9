/*
 * Maps a category to its integer id, for example for sorting or grouping by id.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category

private object CategoryIdGetter10 : (Category) -> Int {
    override fun invoke(category: Category): Int = category.id
}
