/*
 * Reads the local catalog's update time for one account and type.
 */
package com.zalrevan.app.data

internal class LocalUpdatedAtLookup(
    private val account: String,
    private val type: String,
) {
    suspend operator fun invoke(): Long? = ContentRepository.localCatalog.updatedAt(account, type)
}
