/*
 * Describes one home section: its items and providers, with hasMore and nextCursor for paging, and
 * an optional endpoint and kind.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

data class ScreenHomeV8Section(
    val key: String,
    val title: String,
    val endpoint: String? = null,
    val kind: String? = null,
    val items: List<Content> = emptyList(),
    val providers: List<ScreenHomeV8Provider> = emptyList(),
    val hasMore: Boolean = false,
    val nextCursor: String? = null
)
