/*
 * Ranks similar titles from every list in the shared preview cache. It derives the source profile
 * once, then filters and dedupes the candidates. It scores each survivor, sorts by score and then
 * by recency, and keeps the first limit.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal class SimilarContentsQuery(
    private val repository: ContentRepository,
    private val content: Content,
    private val limit: Int
) {
    fun load(): List<Content> {
        val sourceCategoryIds = repository.contentCategoryIds(content)
        val sourceCategoryName = repository.normalizeCategoryName(content.categoryName.orEmpty())
        // Blank genres are dropped after normalizing, so they never produce matches.
        val sourceGenres = content.genres.orEmpty()
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
            .toSet()
        val sourceYear = content.displayYear

        // The sequence is lazy, but sortedWith must consume every candidate, so the whole cache is
        // scored before take applies. A limit of 0 yields an empty list, and a negative limit
        // makes take throw.
        return ContentRepository.previewCache.values
            .asSequence()
            .flatten()
            .filter(SimilarContentFilter(content, repository))
            .distinctBy(SimilarContentKey)
            .map(
                SimilarContentScorer(
                    repository = repository,
                    sourceGenres = sourceGenres,
                    sourceCategoryIds = sourceCategoryIds,
                    sourceCategoryName = sourceCategoryName,
                    sourceYear = sourceYear
                )
            )
            .sortedWith(AddedAtTieBreaker(DescendingScoreComparator()))
            .map(SimilarContentSelector)
            .take(limit)
            .toList()
    }
}
