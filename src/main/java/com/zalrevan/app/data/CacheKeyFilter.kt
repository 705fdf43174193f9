/*
 * True for every string except the held key, so filtering with it drops only exact matches.
 */
package com.zalrevan.app.data

private class CacheKeyFilter(private val key: String) : (String) -> Boolean {
    override fun invoke(candidate: String): Boolean = candidate != key
}
