/*
 * Wraps a primary comparator and falls back to ascending name order only when it reports a tie.
 * For example, two categories with equal stream counts then sort alphabetically.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import kotlin.comparisons.compareValues

private class NameTiebreakComparator<T>(
    private val primary: Comparator<Category>
) : Comparator<Category> {
    override fun compare(left: Category, right: Category): Int {
        val priority = primary.compare(left, right)
        return if (priority != 0) priority else compareValues(left.name, right.name)
    }
}
