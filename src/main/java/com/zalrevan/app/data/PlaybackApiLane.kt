/*
 * Copies the catalog client's settings into a playback client that uses its own request limits and
 * has no response cache.
 */
package com.zalrevan.app.data

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Derives a playback API client from [catalogClient] with its own [Dispatcher], so resolver and
 * playback authentication traffic does not queue behind catalog requests. Responses are not cached.
 */
fun playbackApiClient(catalogClient: OkHttpClient): OkHttpClient =
    catalogClient.newBuilder()
        .dispatcher(
            Dispatcher().apply {
                // At most four playback calls run at once, two per host; any further calls wait in
                // this client's own queue.
                maxRequests = 4
                maxRequestsPerHost = 2
            },
        )
        .cache(null)
        .build()
