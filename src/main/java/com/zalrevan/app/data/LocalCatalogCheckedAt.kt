/*
 * Reads the local catalog's checked-at value for an account and type.
 */
package com.zalrevan.app.data

private suspend fun localCatalogCheckedAt(account: String, type: String): Long? =
    ContentRepository.localCatalog.checkedAt(account, type)
