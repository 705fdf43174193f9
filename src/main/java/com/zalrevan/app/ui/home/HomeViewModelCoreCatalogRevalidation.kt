/*
 * Records in homeCacheStore that this username's catalog was server-revalidated.
 */
package com.zalrevan.app.ui.home

private fun HomeViewModel.markCoreCatalogRevalidated(username: String) {
    homeCacheStore.markServerRevalidated(username)
}
