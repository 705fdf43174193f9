/*
 * Runs the given block against the supplied service and returns its result directly.
 */
package com.zalrevan.app.data

internal suspend fun <T> authorizedCall(api: ScreenApiService, block: suspend (ScreenApiService) -> T): T =
    block(api)
