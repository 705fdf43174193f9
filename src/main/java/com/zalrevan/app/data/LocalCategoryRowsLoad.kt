/*
 * Loads local catalog content for one account and type, limited to the given ids and filtered by
 * category name through LocalCategoryRowsFilter.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal suspend fun localCategoryRowsLoad(
    account: String,
    type: String,
    ids: Set<Int>,
    repository: ContentRepository,
    names: Set<String>
): List<Content> =
    ContentRepository.localCatalog.select(account, type, ids, LocalCategoryRowsFilter(repository, names))
