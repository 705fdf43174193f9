/*
 * Maps one movie stream of a searched category to Content, or null: VodContentMapper's checks and
 * conversion with no category id (so the catalogue-wide visibility rule applies), then only items
 * whose text matches every search term (ContentRepository.searchTextMatches).
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamStream

internal class VodStreamContentMapper(
    private val repository: ContentRepository,
    private val terms: List<String>,
) : (XtreamStream) -> Content? {
    private val mapper = VodContentMapper(repository, null)

    override fun invoke(stream: XtreamStream): Content? =
        mapper(stream)?.takeIf { repository.searchTextMatches(it, terms) }
}
