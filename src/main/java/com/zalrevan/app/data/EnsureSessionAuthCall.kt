/*
 * Wraps username and password in ScreenAuthRequest, then calls authenticate once.
 */
package com.zalrevan.app.data

internal suspend fun ScreenApiService.ensureSessionAuthCall(
    username: String,
    password: String
): ScreenAuthResponse = authenticate(ScreenAuthRequest(username, password))
