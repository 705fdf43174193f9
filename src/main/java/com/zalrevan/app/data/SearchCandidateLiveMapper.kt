/*
 * Converts a live stream to Content tagged with the category id only when its id is in targetIds;
 * every other stream gives null so callers can skip it.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamStream

private class SearchCandidateLiveMapper(
    private val targetIds: Set<Int>,
    private val repository: ContentRepository,
    private val category: Category
) : (XtreamStream) -> Content? {
    override fun invoke(stream: XtreamStream): Content? {
        return if (stream.id in targetIds) with(repository) { stream.toLive(category.id) } else null
    }
}
