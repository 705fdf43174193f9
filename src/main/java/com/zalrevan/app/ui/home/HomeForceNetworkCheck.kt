/*
 * Asks the home cache store whether server revalidation is due for this user.
 */
package com.zalrevan.app.ui.home

internal suspend fun HomeViewModel.isForceNetworkDue(username: String): Boolean {
    return homeCacheStore.isServerRevalidationDue(username)
}
