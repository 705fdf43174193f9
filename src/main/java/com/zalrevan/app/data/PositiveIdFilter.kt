/*
 * Keeps only ids above zero, so zero and negative ids are rejected.
 */
package com.zalrevan.app.data

internal object PositiveIdFilter : (Int) -> Boolean {
    override fun invoke(id: Int): Boolean = id > 0
}
