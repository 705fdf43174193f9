/*
 * Asks homeCacheStore whether this username's catalog is due for server revalidation.
 */
package com.zalrevan.app.ui.home

internal fun HomeViewModel.isCoreCatalogRevalidationDue(username: String): Boolean =
    homeCacheStore.isServerRevalidationDue(username)
