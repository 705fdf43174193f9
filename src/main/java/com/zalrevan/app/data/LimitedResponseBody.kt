/*
 * Wraps a response body so that reading more than byteLimit bytes fails with IOException.
 * contentType and contentLength pass through unchanged. source always returns one lazily built
 * buffered stream, so all reads share a single byte counter.
 */
package com.zalrevan.app.data

import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

internal class LimitedResponseBody(
    private val delegate: ResponseBody,
    internal val byteLimit: Long
) : ResponseBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    /**
     * Lazy initialisation wraps the delegate's source only once, so the count is kept across
     * repeated source() calls.
     */
    private val limitedSource by lazy {
        object : ForwardingSource(delegate.source()) {
            private var totalRead: Long = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                // One byte beyond the limit is allowed through so an oversized body can be detected.
                val remaining = byteLimit - totalRead + 1L
                // This is reached only when a read follows an earlier overflow, so reading stays
                // blocked after the first failure.
                if (remaining <= 0L) throw IOException("API response exceeds safe limit")
                // The read is capped at remaining: with a limit of 100 and 100 bytes already read,
                // only 1 byte is requested, and getting it trips the check.
                val read = super.read(sink, minOf(byteCount, remaining))
                if (read > 0L) {
                    totalRead += read
                    if (totalRead > byteLimit) throw IOException("API response exceeds safe limit")
                }
                // End of stream (-1) is returned without changing the count.
                return read
            }
        }.buffer()
    }

    override fun source(): BufferedSource = limitedSource
}
