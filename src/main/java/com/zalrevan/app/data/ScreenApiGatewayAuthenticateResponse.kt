/*
 * Builds a credentials request and returns the service's authentication response unchanged.
 */
package com.zalrevan.app.data

internal suspend fun authenticateResponse(api: ScreenApiService, username: String, password: String): ScreenAuthResponse =
    api.authenticate(ScreenAuthRequest(username, password))
