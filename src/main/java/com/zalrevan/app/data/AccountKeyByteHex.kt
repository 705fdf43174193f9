/*
 * Masks the signed byte to 0..255 before formatting, so byte -1 becomes "ff".
 */
package com.zalrevan.app.data

/** Formats one byte of the account digest as two lowercase hex digits. */
internal object AccountKeyByteHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence =
        byte.toInt().and(255).let { value -> "%02x".format(value) }
}
