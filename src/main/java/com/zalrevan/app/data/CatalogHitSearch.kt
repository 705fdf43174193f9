/*
 * Suspending call that runs a text search over the local catalog for one account and content type
 * and returns the matching hits.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogTextIndex

internal class CatalogHitSearch(
    private val account: String,
    private val type: String,
    private val query: String
) {
    suspend operator fun invoke(): List<CatalogTextIndex.Hit<Content>> =
        ContentRepository.localCatalog.search(account, type, query)
}
