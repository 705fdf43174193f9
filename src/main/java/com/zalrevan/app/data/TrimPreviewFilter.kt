/*
 * Keeps a key only when it is neither the protected key nor one of the core keys, so trimming
 * spares both.
 */
package com.zalrevan.app.data

private class TrimPreviewFilter(
    private val protectedKey: String,
    private val coreKeys: Set<String>
) : (String) -> Boolean {
    override fun invoke(key: String): Boolean =
        key != protectedKey && key !in coreKeys
}
