/*
 * Lazily yields the Format of each track in a group that the device reports as supported, in track
 * index order.
 */
package com.zalrevan.app.ui.player

import androidx.media3.common.Format
import androidx.media3.common.Tracks

internal object SupportedTrackFormats : Function1<Tracks.Group, Sequence<Format>> {
    override fun invoke(group: Tracks.Group): Sequence<Format> {
        // A group with length zero gives an empty range, so the sequence is empty.
        return (0 until group.length).asSequence()
            .filter { index -> group.isTrackSupported(index) }
            .map { index -> group.getTrackFormat(index) }
    }
}
