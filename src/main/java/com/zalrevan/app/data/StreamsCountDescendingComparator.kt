/*
 * Orders categories by streamsCount, largest first, by swapping the arguments to compareValues; a
 * null count counts as zero.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import kotlin.comparisons.compareValues

private class StreamsCountDescendingComparator<T> : Comparator<Category> {
    override fun compare(left: Category, right: Category): Int =
        compareValues(right.streamsCount ?: 0, left.streamsCount ?: 0)
}
