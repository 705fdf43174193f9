/*
 * Asks the local catalog whether this account and type have a search index.
 */
package com.zalrevan.app.data

internal class SearchIndexLookup(
    private val account: String,
    private val type: String,
) {
    suspend operator fun invoke(): Boolean = ContentRepository.localCatalog.hasSearchIndex(account, type)
}
