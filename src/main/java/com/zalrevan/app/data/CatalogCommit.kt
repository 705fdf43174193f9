/*
 * Hands the validated items and their snapshot timestamp to the local catalog store in one replace
 * call.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

/** Replaces the stored catalog for the account and type with the validated items. */
internal class CatalogCommit(
    private val account: String,
    private val type: String,
    private val validated: List<Content>,
    private val snapshotUpdated: Long,
) {
    /**
     * The store's CommitResult is returned unchanged.
     */
    suspend operator fun invoke(): LocalCatalogStore.CommitResult =
        ContentRepository.localCatalog.replace(account, type, validated, snapshotUpdated)
}
