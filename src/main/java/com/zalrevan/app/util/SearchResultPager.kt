/*
 * Cuts the merged search results into the slice the screen shows. Results are first kept to the
 * selected type (null keeps every type), then the first limit items are shown. total counts every
 * kept item and hasMore says whether more than limit were kept: 150 movies with a limit of 60 give
 * 60 contents, total 150 and hasMore true.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

object SearchResultPager {
    data class Page(val contents: List<Content>, val total: Int, val hasMore: Boolean)

    fun page(results: List<Content>, type: ContentType?, limit: Int): Page {
        val matching = if (type == null) results else results.filter { it.type == type }
        return Page(matching.take(limit.coerceAtLeast(0)), matching.size, matching.size > limit)
    }
}
