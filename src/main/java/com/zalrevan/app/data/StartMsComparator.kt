/*
 * Orders parsed programmes by start time and places those with no start time last.
 */
package com.zalrevan.app.data

private class StartMsComparator : Comparator<ContentRepository.ParsedProgramme> {
    override fun compare(a: ContentRepository.ParsedProgramme, b: ContentRepository.ParsedProgramme): Int = compareValues(a.startMs ?: Long.MAX_VALUE, b.startMs ?: Long.MAX_VALUE)
}
