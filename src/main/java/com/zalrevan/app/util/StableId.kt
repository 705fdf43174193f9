/*
 * Turns a string key into a 64-bit RecyclerView item id with the FNV-1a hash (offset basis
 * 0xcbf29ce484222325, prime 0x100000001b3) over the key's UTF-8 bytes. The same key gives the same
 * id in every process and on every device, so stable ids survive list rebuilds and restarts.
 */
package com.zalrevan.app.util

object StableId {
    private const val OFFSET_BASIS = -0x340d631b7bdddcdbL // 0xcbf29ce484222325
    private const val PRIME = 0x100000001b3L

    fun from(key: String): Long {
        var hash = OFFSET_BASIS
        for (byte in key.toByteArray(Charsets.UTF_8)) {
            hash = (hash xor (byte.toLong() and 0xff)) * PRIME
        }
        return hash
    }
}
