/*
 * Polls the TV's position until it lands near a seek target, waiting pollDelayMs between reads;
 * the loop exits only by returning that position.
 */
package com.zalrevan.app.cast.dlna

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun DlnaSession.awaitSeekPosition(
    device: DlnaDevice,
    targetMs: Long,
    positionReported: Ref.BooleanRef,
): DlnaSession.Position? {
    while (true) {
        val position = optional { confirmedPosition(device) }
        val current = position?.positionMs
        // Set by any non-null position, even one outside the accepted window.
        if (current != null) positionReported.element = true
        // Accept a reported position from 3 s before to 6 s after the target.
        val confirmed =
            current != null &&
                (targetMs == 0L || current > 0L) &&
                current >= (targetMs - 3000L).coerceAtLeast(0L) &&
                current <= targetMs + 6000L
        // Target 10000 accepts 7000 to 16000; target 2000 floors the lower bound at 0, but a
        // reading of 0 is still rejected.
        if (confirmed) return position
        delay(timing.pollDelayMs)
    }
}
