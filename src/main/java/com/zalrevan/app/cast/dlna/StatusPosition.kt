/*
 * Wraps statusPositionRead in optional, giving a nullable Position instead of a plain one.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.statusPosition(device: DlnaDevice): DlnaSession.Position? =
    optional { statusPositionRead(device) }
