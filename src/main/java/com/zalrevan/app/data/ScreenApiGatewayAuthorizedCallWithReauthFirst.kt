/*
 * Invokes the block once with the given service, passing its result or exception through.
 */
package com.zalrevan.app.data

internal suspend fun <T> authorizedCallWithReauthFirst(api: ScreenApiService, block: suspend (ScreenApiService) -> T): T =
    block(api)
