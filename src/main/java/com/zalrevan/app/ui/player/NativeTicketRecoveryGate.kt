/*
 * Hands out at most one recovery Attempt until newContent is called. accepts lets the caller check
 * whether that attempt's result still applies to the current generation, URL and identity.
 */
package com.zalrevan.app.ui.player

/** Same-ticket protected recovery gets one automatic attempt per content. */
internal class NativeTicketRecoveryGate {
    private var used = false
    /**
     * cancel and newContent both increment this, so any Attempt created earlier fails accepts.
     */
    private var generation = 0L
    private var pending: Attempt? = null

    data class Attempt(
        val generation: Long,
        val url: String,
        val identity: ProtectedPlaybackIdentity
    )

    fun begin(url: String, identity: ProtectedPlaybackIdentity): Attempt? {
        /**
         * cancel does not clear used, so a cancelled attempt still uses up the single try.
         */
        if (used) return null
        used = true
        return Attempt(generation, url, identity).also { pending = it }
    }

    fun cancel() {
        generation += 1
        pending = null
    }

    fun complete(attempt: Attempt) {
        if (pending === attempt) pending = null
    }

    /**
     * A null identity never equals the attempt's identity.
     */
    fun accepts(attempt: Attempt, currentUrl: String, identity: ProtectedPlaybackIdentity?): Boolean =
        pending === attempt && attempt.generation == generation &&
            attempt.url == currentUrl && attempt.identity == identity

    /**
     * Unlike cancel, this also re-arms the single attempt.
     */
    fun newContent() {
        generation += 1
        pending = null
        used = false
    }
}
