/*
 * Writes the /screen/home response to serverHomeCacheStore for the owner, and any write failure
 * propagates to the caller.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ScreenHomeV8Response

/**
 * Persiste a resposta do `/screen/home` no cache da home server-driven.
 */
internal suspend fun HomeViewModel.persistServerDrivenHome(
    owner: String,
    fresh: ScreenHomeV8Response
) {
    serverHomeCacheStore.write(owner, fresh)
}
