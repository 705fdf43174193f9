/*
 * Immutable snapshot of the search screen: the query, the shown results, load and retry flags, the
 * status message, the type filter and paging totals.
 */
package com.zalrevan.app.ui.search

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

data class SearchUiState(
    val query: String = "",
    val results: List<Content> = emptyList(),
    val loading: Boolean = false,
    val message: String = "Digite o nome de um canal, filme ou série.",
    val selectedType: ContentType? = null,
    val totalResults: Int = 0,
    val hasMore: Boolean = false,
    val queryStartedAt: Long = 0L,
    val canRetry: Boolean = false,
)
