/*
 * Accepts any string with at least one character.
 */
package com.zalrevan.app.data

internal object NonEmptyString : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotEmpty()
}
