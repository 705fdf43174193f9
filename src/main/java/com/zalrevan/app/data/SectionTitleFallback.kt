/*
 * Capitalizes a lowercase first character, so "trending" becomes "Trending"; empty strings stay
 * empty.
 */
package com.zalrevan.app.data

private fun String.sectionTitleFallback(): String = replaceFirstChar {
    if (it.isLowerCase()) it.titlecase() else it.toString()
}
