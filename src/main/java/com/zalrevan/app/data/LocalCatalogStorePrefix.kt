/*
 * Reads one account's items of one kind in position order and keeps the rows that pass the
 * visibility filter until the limit is reached.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Collects up to [limit] visible rows, reading the table in pages of 120. */
internal class LocalCatalogStorePrefix(
    private val limit: Int,
    private val store: LocalCatalogStore,
    private val account: String,
    private val kind: String,
    private val visible: (Content) -> Boolean,
) {
    suspend fun load(): ArrayList<Content> {
        val result = ArrayList<Content>()
        var offset = 0
        while (result.size < limit) {
            // Checks for cancellation before each page query, so a cancelled coroutine stops
            // between reads.
            coroutineContext.ensureActive()
            val rows = store.readRows(
                "SELECT payload FROM items WHERE account=? AND kind=? ORDER BY position LIMIT 120 OFFSET ?",
                arrayOf(account, kind, offset.toString()),
            )
            // take caps what is added: with limit 200 and 150 rows already kept, at most 50
            // visible rows from this page are added.
            result += rows.filter(visible).take(limit - result.size)
            // A page shorter than 120 rows means the table is exhausted; with limit 0 the loop
            // never runs.
            if (rows.size < 120) return result
            offset += 120
        }
        return result
    }
}
