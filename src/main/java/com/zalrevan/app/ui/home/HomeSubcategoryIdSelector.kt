/*
 * Maps a category to its numeric id, for use as a selector function.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category

internal object HomeSubcategoryIdSelector : (Category) -> Int {
    override fun invoke(c: Category): Int = c.id
}
