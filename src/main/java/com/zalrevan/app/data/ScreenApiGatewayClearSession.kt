/*
 * Sends a revoke for an old presence token through the shared gateway service, bounded by a
 * timeout.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

// Best-effort revoke of the previous presence token; failures are ignored.
internal suspend fun CoroutineScope.clearSession(oldPresenceToken: String?) {
    runCatching {
        // Caps the revoke at 4 seconds; runCatching swallows the timeout.
        withTimeout(4_000) {
            // With no service set, nothing is sent.
            val api = ScreenApiGateway.service ?: return@withTimeout null
            api.playbackPresence("revoke", JsonObject(), "Bearer $oldPresenceToken")
        }
    }
}
