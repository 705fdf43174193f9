/*
 * Holds a ticket string together with the media identity it belongs to.
 */
package com.zalrevan.app.ui.player

internal data class ProtectedPlaybackTicket(val identity: ProtectedPlaybackIdentity, val ticket: String)
