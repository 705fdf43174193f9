/*
 * Suspends to read the local catalog's last-check value for this owner and type.
 */
package com.zalrevan.app.data

internal class HomeCatalogFreshnessCheck(
    private val owner: String,
    private val type: String
) {
    suspend fun check() = ContentRepository.localCatalog.checkedAt(owner, type)
}
