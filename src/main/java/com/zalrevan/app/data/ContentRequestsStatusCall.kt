/*
 * Suspends and returns the status JsonObject from contentRequestsStatus unchanged.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

internal suspend fun ScreenApiService.contentRequestsStatusCall(): JsonObject =
    contentRequestsStatus()
