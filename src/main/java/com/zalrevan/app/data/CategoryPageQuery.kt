/*
 * Pairs a paged item query with its leading arguments, and inserts the store's category filter
 * text directly after the kind condition.
 */
package com.zalrevan.app.data

/** Builds the paged category query; the OFFSET argument is left for the caller to bind. */
internal class CategoryPageQuery(
    private val store: LocalCatalogStore,
    private val account: String,
    private val kind: String,
    private val categories: Set<Int>,
    private val nameMatches: (String) -> Boolean,
) : suspend () -> Pair<String, Array<String>> {
    override suspend fun invoke(): Pair<String, Array<String>> {
        val selection = store.categorySelection(account, kind, categories, nameMatches)
        // The array holds only account and kind, so the caller must append the offset as the third
        // argument; pages are 120 rows in position order.
        return "SELECT payload FROM items WHERE account=? AND kind=?$selection ORDER BY position LIMIT 120 OFFSET ?" to arrayOf(account, kind)
    }
}
