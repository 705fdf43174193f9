/*
 * Maps a movie stream to Content during a top-level category scan, returning null when the stream
 * is adult or the shared scan check rejects it.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamStream

private class ScanTopLevelMovieSelector(
    private val repository: ContentRepository,
    private val type: String,
    private val ids: HashSet<Int>,
    private val normalizedCategoryNames: Set<String>
) : (XtreamStream) -> Content? {
    override fun invoke(stream: XtreamStream): Content? {
        val categoryName = with(repository) { stream.resolvedCategoryName(type) }
        // The adult check runs before toMovie, so rejected streams are never converted.
        if (repository.isAdult(stream.isAdult, categoryName)) return null
        return scanTopLevelCategoryAccept(repository, ids, normalizedCategoryNames, with(repository) { stream.toMovie(null) })
    }
}
