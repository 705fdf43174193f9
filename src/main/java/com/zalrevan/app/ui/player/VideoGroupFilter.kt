/*
 * Predicate on Media3 track groups that keeps a group only when it is video and at least one of
 * its tracks is supported.
 */
package com.zalrevan.app.ui.player

import androidx.media3.common.C
import androidx.media3.common.Tracks

internal object VideoGroupFilter : Function1<Tracks.Group, Boolean> {
    override fun invoke(group: Tracks.Group): Boolean = group.type == C.TRACK_TYPE_VIDEO && group.isSupported
}
