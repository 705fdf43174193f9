/*
 * Maps one live stream of a searched category to Content, or null: LiveContentMapper's checks and
 * conversion with no category id (so the catalogue-wide visibility rule applies), then only items
 * whose text matches every search term (ContentRepository.searchTextMatches).
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamStream

internal class LiveStreamContentMapper(
    private val repository: ContentRepository,
    private val terms: List<String>,
) : (XtreamStream) -> Content? {
    private val mapper = LiveContentMapper(repository, null)

    override fun invoke(stream: XtreamStream): Content? =
        mapper(stream)?.takeIf { repository.searchTextMatches(it, terms) }
}
