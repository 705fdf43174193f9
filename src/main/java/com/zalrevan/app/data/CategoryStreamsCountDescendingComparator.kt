/*
 * Orders categories by stream count, largest first, treating a missing count as zero.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category

class CategoryStreamsCountDescendingComparator<T> : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int = compareValues(
            b.streamsCount ?: 0,
            a.streamsCount ?: 0,
        )
}
