/*
 * Normalizes the query and fetches the matching rows for one account and kind through the store's
 * search conditions. It then builds an in-memory text index over those rows and returns the
 * index's ranked hits for the query.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogTextIndex
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Ranks the rows matching the search conditions in memory with [CatalogTextIndex]. */
internal class LocalCatalogStoreSearch(
    private val query: String,
    private val store: LocalCatalogStore,
    private val account: String,
    private val kind: String,
) {
    suspend fun load(): List<CatalogTextIndex.Hit<Content>> {
        val normalized = CatalogTextIndex.normalize(query)!!
        // A query that normalizes to nothing returns no hits without querying the database.
        if (normalized.isEmpty()) return emptyList()
        val (conditions, args) = store.searchConditions(account, kind, normalized)
        val index = CatalogTextIndex.Builder<Content>()
        for (content in store.readRows(
            "SELECT payload FROM items WHERE account=? AND kind=? AND $conditions ORDER BY position",
            args.toTypedArray(),
        )) {
            coroutineContext.ensureActive()
            // Each row is indexed on three texts: the title, then category plus genres, then the
            // first 600 description characters followed by the now and next EPG titles.
            index.add(
                content,
                content.title,
                "${content.categoryName.orEmpty()} ${content.genres.orEmpty().joinToString(" ")}",
                "${content.description.orEmpty().take(600)} " +
                    "${content.epgNowTitle.orEmpty()} ${content.epgNextTitle.orEmpty()}",
            )
        }
        // The raw query, not the normalized one, is searched, with a cancellation check passed
        // along.
        return index.build().search(query, coroutineContext::ensureActive)
    }
}
