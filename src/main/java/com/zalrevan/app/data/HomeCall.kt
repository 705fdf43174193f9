/*
 * Clamps limit to 8..48 before calling home, so 5 becomes 8 and 100 becomes 48.
 */
package com.zalrevan.app.data

internal suspend fun ScreenApiService.homeCall(limit: Int): ScreenHomeResponse =
    home(limit.coerceIn(8, 48))
