/*
 * Calls the block exactly once on the service and returns whatever it produces.
 */
package com.zalrevan.app.data

internal suspend fun <T> authorizedCallWithReauthSecond(api: ScreenApiService, block: suspend (ScreenApiService) -> T): T =
    block(api)
