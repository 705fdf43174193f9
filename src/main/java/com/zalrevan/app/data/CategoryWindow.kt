/*
 * Loads one kind's next local category page, resuming at that kind's saved offset and version.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal suspend fun ContentRepository.categoryWindow(
    account: String,
    kind: String,
    offsets: MutableMap<String, Int>,
    versions: MutableMap<String, Long>,
    limit: Int,
    result: ArrayList<Content>,
    ids: Set<Int>?,
    names: Set<String>,
): CatalogWindow<Content> {
    val offset = offsets[kind] ?: 0
    val version = versions[kind]
    // Asks only for what result still lacks, limit minus result.size, and keeps items that match
    // names, are catalog-visible and are not known stale.
    return ContentRepository.localCatalog.categoryPage(
        account,
        kind,
        offset,
        version,
        limit - result.size,
        ids,
        { categoryNameMatches(it, names) },
        { ContentRepository.isCatalogVisible(it) && !ContentRepository.isKnownStaleIdentity(it) },
    )
}
