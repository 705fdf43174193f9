/*
 * Represents a playback check's result as allowed, denied with trial and challenge flags, or
 * transiently unavailable, each carrying its details.
 */
package com.zalrevan.app.ui.trial

sealed class PlaybackAuthorization {
    data class Allowed(val validForMs: Long? = null) : PlaybackAuthorization()
    data class Denied(
        val trial: Boolean = false,
        val challengeAllowed: Boolean = false,
        val reason: String = "denied"
    ) : PlaybackAuthorization()
    data class Transient(val reason: String = "unavailable") : PlaybackAuthorization()
}
