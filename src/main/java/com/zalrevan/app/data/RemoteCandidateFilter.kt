/*
 * Accepts a remote result only if it has the source's type and a different id. It must also not be
 * adult by category name and must pass the visibility policy.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.ContentVisibilityPolicy

internal class RemoteCandidateFilter(
    private val content: Content,
    private val sourceTmdbId: Int?,
    private val repository: ContentRepository
) : (Content) -> Boolean {
    override fun invoke(it: Content): Boolean {
        return it.type == content.type &&
                it.id != content.id &&
                (sourceTmdbId == null || it.tmdbId == null || it.tmdbId != sourceTmdbId) &&
                !repository.isAdult(null, it.categoryName) &&
                ContentVisibilityPolicy.shouldShow(it)
    }
}
