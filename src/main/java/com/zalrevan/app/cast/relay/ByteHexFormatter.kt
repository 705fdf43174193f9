/*
 * Formats a byte as two lowercase hex digits, so -1 becomes ff.
 */
package com.zalrevan.app.cast.relay

private object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = (byte.toInt() and 0xff).toString(16).padStart(2, '0')
}
