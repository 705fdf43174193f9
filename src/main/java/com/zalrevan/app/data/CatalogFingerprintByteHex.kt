/*
 * Masking with 0xff keeps negative bytes to two digits, and padding turns byte 10 from "a" into
 * "0a".
 */
package com.zalrevan.app.data

/** Formats one byte of the catalog fingerprint digest as two lowercase hex digits. */
internal object CatalogFingerprintByteHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence =
        Integer.toHexString(b.toInt() and 0xff).padStart(2, padChar = '0')
}
