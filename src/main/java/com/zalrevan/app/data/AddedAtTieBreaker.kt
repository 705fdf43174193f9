/*
 * Wraps another pair comparator and breaks its ties by the addedAt timestamp.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import kotlin.comparisons.compareValues

// On equal results of the wrapped comparator, the newer addedAt comes first.
internal class AddedAtTieBreaker(
    private val comparator: Comparator<Pair<Content, Int>>
) : Comparator<Pair<Content, Int>> {
    override fun compare(
        a: Pair<Content, Int>,
        b: Pair<Content, Int>
    ): Int {
        var result = comparator.compare(a, b)
        if (result == 0) {
            // The value for dateA is read from b and dateB from a, which is why a larger timestamp
            // ranks first. addedAt is parsed as a decimal and truncated, so "1700.9" becomes 1700.
            // A missing or unparsable value counts as 0 and goes after dated ties.
            val dateA = b.first.addedAt?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
            val dateB = a.first.addedAt?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
            result = compareValues(dateA, dateB)
        }
        return result
    }
}
