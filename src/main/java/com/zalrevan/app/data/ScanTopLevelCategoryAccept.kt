/*
 * The row check of a top-level category scan, shared by ContentRepository.scanTopLevelCategory's
 * streamed preview and the scan selectors (ScanTopLevelLiveSelector, ScanTopLevelMovieSelector,
 * ScanTopLevelSeriesSelector, ScanTopLevelCategoryPreview). A row passes when it mapped to an item
 * with a positive id that is catalog-visible, not a known stale identity, and belongs to one of the
 * accepted category ids or normalized names; it then comes back as is, otherwise null.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

// Rejects null mappings, ids of zero or below, hidden or known-stale items, and items
// outside the requested categories. The mapper returns null for any row that should be
// dropped.
internal fun scanTopLevelCategoryAccept(
    repository: ContentRepository,
    acceptedIds: Set<Int>,
    normalizedCategoryNames: Set<String>,
    content: Content?,
): Content? {
    if (content != null && content.id > 0 &&
        ContentRepository.isCatalogVisible(content) && !ContentRepository.isKnownStaleIdentity(content) &&
        repository.contentBelongsToTarget(content, acceptedIds, normalizedCategoryNames)
    ) {
        return content
    }
    return null
}
