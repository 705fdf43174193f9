/*
 * Picks the URL still awaiting selection over a retained session, or null.
 */
package com.zalrevan.app.ui.player

object TvSelectionPolicy {
    fun pendingSelection(requestedUrl: String?, retainedUrl: String?, hasRetainedSession: Boolean, recreating: Boolean, savedPendingUrl: String?): String? {
        if (!hasRetainedSession) return null
        // A saved pending URL wins even when recreating, unless it is already retained.
        savedPendingUrl?.takeIf { it.isNotBlank() }?.let { return it.takeIf { value -> value != retainedUrl } }
        if (recreating) return null
        return requestedUrl?.takeIf { it.isNotBlank() && it != retainedUrl }
    }
}
