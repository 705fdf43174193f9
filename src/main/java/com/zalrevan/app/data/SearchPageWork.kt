/*
 * Runs one page of catalog search. It turns the normalized query into an SQL rank expression with
 * matching bind arguments, and the store uses that ranker to return a window of candidate rows.
 * Those candidates are then indexed and searched again in memory. The window's next offset, more
 * flag, version and restart flag pass through unchanged, so callers can keep paging against the
 * store.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogTextIndex
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class SearchPageWork(
    private val query: String,
    private val store: LocalCatalogStore,
    private val account: String,
    private val kind: String,
    private val offset: Int,
    private val expectedVersion: Long?,
    private val limit: Int,
    private val visible: (Content) -> Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope): CatalogWindow<CatalogTextIndex.Hit<Content>> {
        val normalizedQuery = CatalogTextIndex.normalize(query)
        val tokens = normalizedQuery.split(' ').filter { it.isNotEmpty() }
        val arguments = arrayListOf(normalizedQuery, normalizedQuery, normalizedQuery)
        // Title tiers are 1500 for an exact match, 1200 for a prefix, 900 for a contained match
        // and 100 otherwise; the three placeholders take the normalized query.
        var rank = "CASE WHEN title=? THEN 1500 WHEN instr(title,?)=1 THEN 1200 WHEN instr(title,?)>0 THEN 900 ELSE 100 END"
        // Each token appends a text placeholder and then a title placeholder, so the two adds
        // below must stay in that order. For example, a row whose text contains one token and
        // whose title contains it too gains 130.
        tokens.forEach { token ->
            rank += " + CASE WHEN instr(text,?)>0 THEN 30 ELSE 0 END + CASE WHEN instr(title,?)>0 THEN 100 ELSE 0 END"
            arguments.add(token)
            arguments.add(token)
        }
        val candidates = store.window(
            account, kind, offset, expectedVersion, limit, visible,
            SearchPageQuery(store, account, kind, normalizedQuery, { rank }, arguments),
            { it }
        )
        val indexBuilder = CatalogTextIndex.Builder<Content>()
        candidates.items.forEach { item ->
            indexBuilder.add(
                item, item.title,
                listOf(item.categoryName.orEmpty(), item.genres.orEmpty().joinToString(" ")).joinToString(" "),
                listOf(item.description.orEmpty().take(600), item.epgNowTitle.orEmpty(), item.epgNextTitle.orEmpty()).joinToString(" ")
            )
        }
        // The context is captured so that the synchronous search callback can throw
        // CancellationException once this coroutine is cancelled.
        val context = coroutineContext
        val hits = indexBuilder.build().search(query) { context.ensureActive() }
        return CatalogWindow(hits, candidates.nextOffset, candidates.hasMore, candidates.version, candidates.restarted)
    }
}
