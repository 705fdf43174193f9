/*
 * Fetches catalog pages one after another and filters each page with accepts. It stops once enough
 * matches have gathered, the source reports no more items, or the page limit is reached. It
 * resumes from the previous window's nextOffset and version, and it returns the last page's cursor
 * holding the accumulated matches.
 */
package com.zalrevan.app.ui.search

import com.zalrevan.app.data.CatalogWindow
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

object ScopedSearchPaging {
    suspend fun <T> collect(
        previous: CatalogWindow<T>?,
        minimumMatches: Int,
        maxPages: Int,
        accepts: (T) -> Boolean,
        fetch: suspend (offset: Int, version: Long?) -> CatalogWindow<T>,
    ): CatalogWindow<T> {
        require(minimumMatches > 0 && maxPages > 0)
        var offset = previous?.nextOffset ?: 0
        var version = previous?.version
        val matches = mutableListOf<T>()
        repeat(maxPages) { pageIndex ->
            coroutineContext.ensureActive()
            val page = fetch(offset, version)
            coroutineContext.ensureActive()
            // A restarted page discards matches gathered from earlier pages and returns only its
            // own filtered items.
            if (page.restarted) return page.copy(items = page.items.filter(accepts))
            check(!page.hasMore || page.nextOffset > offset) {
                "A busca recebeu uma página sem avanço de cursor"
            }
            matches += page.items.filter(accepts)
            // Example with minimumMatches 20: pages yielding 8, 7 and 9 matches return after the
            // third page with 24 items.
            if (!page.hasMore || matches.size >= minimumMatches || pageIndex == maxPages - 1) {
                return page.copy(items = matches.toList())
            }
            offset = page.nextOffset
            version = page.version
        }
        error("A busca não retornou uma página")
    }
}
