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
    override fun invoke(candidate: Content): Boolean {
        return candidate.type == content.type &&
                candidate.id != content.id &&
                (sourceTmdbId == null || candidate.tmdbId == null || candidate.tmdbId != sourceTmdbId) &&
                !repository.isAdult(null, candidate.categoryName) &&
                ContentVisibilityPolicy.shouldShow(candidate)
    }
}
