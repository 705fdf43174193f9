/*
 * Trims surrounding whitespace and then keeps at most 120 characters, so "  abc  " becomes "abc".
 */
package com.zalrevan.app.data

private object TrimAndTakeString : (String) -> String {
    override fun invoke(value: String): String = value.trim().take(120)
}
