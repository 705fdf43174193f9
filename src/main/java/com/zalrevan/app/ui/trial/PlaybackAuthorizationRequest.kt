/*
 * Bundles the optional customer token and account credentials for one playback check, with a
 * digest that changes whenever any of the three values changes.
 */
package com.zalrevan.app.ui.trial

import java.security.MessageDigest

class PlaybackAuthorizationRequest(
    val customerToken: String?,
    val username: String,
    val password: String
) {
    // Hex SHA-256 of the NUL-joined credentials, used to detect credential changes.
    val identity: String = MessageDigest.getInstance("SHA-256")
        .digest(listOf(customerToken.orEmpty(), username, password).joinToString("\u0000").toByteArray())
        .joinToString("") { "%02x".format(it) }
}
