/*
 * Pairs a media kind with its public id; equality compares both.
 */
package com.zalrevan.app.ui.player

internal data class ProtectedPlaybackIdentity(val kind: String, val publicId: Int)
