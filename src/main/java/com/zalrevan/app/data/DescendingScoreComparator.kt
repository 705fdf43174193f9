/*
 * Orders scored pairs by score, highest first, by passing b before a to compareValues.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import kotlin.comparisons.compareValues

internal class DescendingScoreComparator : Comparator<Pair<Content, Int>> {
    override fun compare(
        a: Pair<Content, Int>,
        b: Pair<Content, Int>
    ): Int {
        return compareValues(b.second, a.second)
    }
}
