/*
 * Applies the given comparator first and breaks its ties by comparing category names in ascending
 * order with compareValues.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category

class CategoryNameThenByComparator<T>(
    private val thenBy: Comparator<Category>,
) : Comparator<Category> {
    override fun compare(
        a: Category,
        b: Category,
    ): Int {
            var result = thenBy.compare(a, b)
            if (result == 0) result = compareValues(a.name, b.name)
            return result
        }
}
