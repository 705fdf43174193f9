/*
 * True only for strings holding some non-whitespace character, so "" and "   " are rejected.
 */
package com.zalrevan.app.data

private object NotBlankPredicate : (String) -> Boolean {
    override fun invoke(p1: String): Boolean = p1.isNotBlank()
}
