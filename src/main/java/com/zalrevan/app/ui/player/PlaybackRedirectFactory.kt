/*
 * Wraps an upstream factory so that bodiless GET opens of one fixed URI go straight to a recently
 * seen redirect target. Each open asks target which URI to use, reopens the unchanged spec once if
 * that target answers 401, 403, 404 or 410, and then stores the final URI through remember. All
 * sources from one factory share resolved and expiresAt, which are touched only inside
 * synchronized methods.
 */
package com.zalrevan.app.ui.player

import android.net.Uri
import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

/**
 * Remembers where plain GET requests for [original] were redirected to and
 * reuses that target for 60 seconds, falling back to [original] if the cached
 * target is rejected.
 */
internal class PlaybackRedirectFactory(
    private val upstream: DataSource.Factory,
    private val original: Uri,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : DataSource.Factory {
    private var resolved: Uri? = null
    private var expiresAt = 0L

    @Synchronized
    private fun target(spec: DataSpec): Uri =
        if (spec.uri == original &&
            spec.httpMethod == DataSpec.HTTP_METHOD_GET &&
            spec.httpBody == null
        ) {
            // A stale or absent cache yields original; for example, a target stored at clock 1_000
            // is reused only while the clock is below 61_000.
            resolved?.takeIf { clock() < expiresAt } ?: original
        } else {
            spec.uri
        }

    @Synchronized
    private fun remember(
        spec: DataSpec,
        finalUri: Uri?,
    ) {
        // Only http or https final URIs that differ from original are stored, so an open that was
        // not redirected leaves the cache untouched.
        if (spec.uri == original &&
            spec.httpMethod == DataSpec.HTTP_METHOD_GET &&
            spec.httpBody == null &&
            finalUri != null &&
            finalUri != original &&
            listOf("http", "https").contains(finalUri.scheme)
        ) {
            resolved = finalUri
            expiresAt = clock() + 60_000L
        }
    }

    @Synchronized
    private fun invalidate() {
        resolved = null
        expiresAt = 0L
    }

    override fun createDataSource(): DataSource =
        object : DataSource {
            private val delegate = upstream.createDataSource()

            override fun addTransferListener(transferListener: TransferListener) {
                delegate.addTransferListener(transferListener)
            }

            override fun getUri(): Uri? = delegate.uri

            override fun getResponseHeaders() = delegate.responseHeaders

            override fun read(buffer: ByteArray, offset: Int, length: Int) =
                delegate.read(buffer, offset, length)

            override fun close() {
                delegate.close()
            }

            override fun open(dataSpec: DataSpec): Long {
                val trusted = target(dataSpec)
                // True only when a cached target replaced the requested URI.
                val reboundSpec = trusted != dataSpec.uri
                val opened =
                    try {
                        delegate.open(if (reboundSpec) dataSpec.withUri(trusted) else dataSpec)
                    } catch (error: HttpDataSource.InvalidResponseCodeException) {
                        // Other status codes, and failures of specs that were not rewritten,
                        // propagate unchanged.
                        if (!reboundSpec || error.responseCode !in listOf(401, 403, 404, 410)) {
                            throw error
                        }
                        // A failure while closing is ignored so that the reopen still runs.
                        runCatching { delegate.close() }
                        invalidate()
                        delegate.open(dataSpec)
                    }
                // If the cached target was used and the delegate still reports it, the expiry is
                // not extended.
                if (!reboundSpec || trusted != delegate.uri) {
                    remember(dataSpec, delegate.uri)
                }
                return opened
            }
        }
}
