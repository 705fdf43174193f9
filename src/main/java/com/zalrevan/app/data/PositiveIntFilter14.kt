/*
 * True only for values strictly above zero, so 0 and negatives are rejected.
 */
package com.zalrevan.app.data

private object PositiveIntFilter14 : (Int) -> Boolean {
    override fun invoke(value: Int): Boolean = value > 0
}
