/*
 * True only for strings holding some non-whitespace character, so "" and "   " are rejected.
 */
package com.zalrevan.app.data

private object NotBlankPredicate : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
