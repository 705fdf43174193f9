/*
 * Immutable snapshot of one TV playback session, replaced by copying with changed fields; the
 * defaults describe an idle, responding session with nothing selected.
 */
package com.zalrevan.app.cast

import com.zalrevan.app.cast.dlna.DlnaDevice

data class TvPlaybackState(
    val device: DlnaDevice? = null,
    val media: TvMedia? = null,
    val connecting: Boolean = false,
    val active: Boolean = false,
    val playing: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val seekSupported: Boolean = false,
    val responding: Boolean = true,
    val returnToPhone: TvMedia? = null,
    val notice: String? = null,
    val commandBusy: Boolean = false,
    /** True once positionMs was reported by the TV or set by a confirmed seek, not just requested. */
    val hasFreshPosition: Boolean = false,
)
