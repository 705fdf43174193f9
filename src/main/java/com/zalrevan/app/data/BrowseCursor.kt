/*
 * Immutable string-keyed browse state: offsets, versions, completed keys and remote cursors.
 */
package com.zalrevan.app.data

data class BrowseCursor(
    val offsets: Map<String, Int> = emptyMap(),
    val versions: Map<String, Long> = emptyMap(),
    val completed: Set<String> = emptySet(),
    val remoteCursors: Map<String, String> = emptyMap()
)
