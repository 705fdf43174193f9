/*
 * Scores one candidate against a fixed source profile and returns the candidate paired with its
 * score. The profile is computed once by the caller, and the scored pairs feed the descending
 * sort.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import kotlin.math.abs

// Higher score means a closer match: shared category ids, same category name, shared genres, near release year.
internal class SimilarContentScorer(
    private val repository: ContentRepository,
    private val sourceGenres: Set<String>,
    private val sourceCategoryIds: Set<Int>,
    private val sourceCategoryName: String,
    private val sourceYear: Int
) : (Content) -> Pair<Content, Int> {
    override fun invoke(candidate: Content): Pair<Content, Int> {
        val candidateCategoryIds = repository.contentCategoryIds(candidate)
        val candidateCategoryName = repository.normalizeCategoryName(candidate.categoryName.orEmpty())
        val candidateGenres = candidate.genres.orEmpty().map { it.trim().lowercase() }
        // Candidate genres are trimmed and lowercased so they match the normalized source set.
        // Duplicate genres in the candidate's list each count.
        val sharedGenres = candidateGenres.count { it in sourceGenres }
        var score = 1
        if (sourceCategoryIds.isNotEmpty() && candidateCategoryIds.any { it in sourceCategoryIds }) score += 120
        if (sourceCategoryName.isNotBlank() && candidateCategoryName.isNotBlank() && sourceCategoryName == candidateCategoryName) score += 90
        score += sharedGenres * 30
        if (sourceYear > 0 && candidate.displayYear > 0) {
            // Year closeness adds up to 20 points: source 2010 and candidate 2015 add 15, and a
            // gap of 20 years or more adds 0.
            score += 20 - abs(sourceYear - candidate.displayYear).coerceAtMost(20)
        }
        return candidate to score
    }
}
