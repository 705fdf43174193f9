/*
 * Maps a live stream to Content during a top-level category scan, returning null when the stream
 * is adult or the shared scan check rejects it.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamStream

private class ScanTopLevelLiveSelector(
    private val repository: ContentRepository,
    private val type: String,
    private val ids: HashSet<Int>,
    private val normalizedCategoryNames: Set<String>
) : (XtreamStream) -> Content? {
    override fun invoke(stream: XtreamStream): Content? {
        // The category name is resolved first because the adult check uses it together with the
        // stream's own flag.
        val categoryName = with(repository) { stream.resolvedCategoryName(type) }
        if (repository.isAdult(stream.isAdult, categoryName)) return null
        return scanTopLevelCategoryAccept(repository, ids, normalizedCategoryNames, with(repository) { stream.toLive(null) })
    }
}
