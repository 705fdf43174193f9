/*
 * Builds a page query over matching items ranked by a score expression, with the store's search
 * conditions as the filter.
 */
package com.zalrevan.app.data

/** Builds the ranked search page query; [score] is read when the query is built. */
internal class SearchPageQuery(
    private val store: LocalCatalogStore,
    private val account: String,
    private val kind: String,
    private val normalized: String,
    private val score: () -> String,
    private val scoreArgs: ArrayList<String>,
) : suspend () -> Pair<String, Array<String>> {
    override suspend fun invoke(): Pair<String, Array<String>> {
        val (conditions, args) = store.searchConditions(account, kind, normalized)
        // Score arguments come first because the relevance expression appears before the WHERE
        // placeholders; ties sort by title and then provider id, and the offset is left for the
        // caller.
        return "SELECT payload,title,(${score()}) AS relevance FROM items WHERE account=? AND kind=? AND $conditions" +
            " ORDER BY relevance DESC,title ASC,provider_id ASC LIMIT 120 OFFSET ?" to (scoreArgs + args).toTypedArray()
    }
}
