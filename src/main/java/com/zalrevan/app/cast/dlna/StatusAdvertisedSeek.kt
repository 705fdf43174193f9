/*
 * True if any comma-separated Actions entry trims to SEEK in any case; otherwise null, never
 * false.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.statusAdvertisedSeek(device: DlnaDevice): Boolean? =
    optional { advertisedActions(device) }?.get("Actions")
        ?.split(',')
        ?.any { it.trim().equals("SEEK", ignoreCase = true) }
        ?.takeIf { it }
