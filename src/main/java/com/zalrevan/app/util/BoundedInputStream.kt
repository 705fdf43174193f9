/*
 * Wraps a stream so that at most maxBytes can be read, and throws IOException if the source holds
 * more than that.
 */
package com.zalrevan.app.util

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

class BoundedInputStream(
    input: InputStream,
    maxBytes: Long
) : FilterInputStream(input) {
    /**
     * A negative limit acts as zero.
     */
    private var remaining = maxBytes.coerceAtLeast(0)
    private var boundaryChecked = false

    override fun read(): Int {
        if (remaining <= 0) return verifyEndOfStream()
        val value = super.read()
        if (value >= 0) remaining--
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0) return verifyEndOfStream()
        // Never asks the source for more than the bytes left.
        val allowed = minOf(length.toLong(), remaining).toInt()
        val read = super.read(buffer, offset, allowed)
        if (read > 0) remaining -= read
        return read
    }

    private fun verifyEndOfStream(): Int {
        if (boundaryChecked) return -1
        boundaryChecked = true
        // Probes one byte past the limit. With maxBytes 10, a 10-byte stream ends normally but an
        // 11-byte one throws. The probe runs once, and later reads return -1.
        if (super.read() != -1) throw IOException("Provider payload exceeded safe limit")
        return -1
    }
}
