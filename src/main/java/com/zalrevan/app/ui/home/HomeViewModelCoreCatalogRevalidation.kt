/*
 * Records in homeCacheStore that this username's catalog was server-revalidated.
 */
package com.zalrevan.app.ui.home

internal fun HomeViewModel.markCoreCatalogRevalidated(username: String) {
    homeCacheStore.markServerRevalidated(username)
}
