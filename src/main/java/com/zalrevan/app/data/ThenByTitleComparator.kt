/*
 * Wraps another programme comparator and compares titles only when that comparator reports a tie.
 * For example, two programmes with equal start times then sort by title.
 */
package com.zalrevan.app.data

private class ThenByTitleComparator(private val comparator: Comparator<ContentRepository.ParsedProgramme>) : Comparator<ContentRepository.ParsedProgramme> {
    override fun compare(a: ContentRepository.ParsedProgramme, b: ContentRepository.ParsedProgramme): Int {
        val primary = comparator.compare(a, b)
        return if (primary != 0) primary else compareValues(a.title, b.title)
    }
}
