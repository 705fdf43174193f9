/*
 * Titlecases the first character only when it is lowercase, so "movies" becomes "Movies"; empty
 * strings stay empty.
 */
package com.zalrevan.app.data

private fun String.providerTitleFallback(): String = replaceFirstChar {
    if (it.isLowerCase()) it.titlecase() else it.toString()
}
