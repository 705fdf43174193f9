/*
 * Runs the session's internal load of one URL on one device with the given title, type, live flag,
 * start position and autoplay options.
 */
package com.zalrevan.app.cast.dlna

import kotlin.jvm.internal.Ref

private class LoadScopeBlock(
    private val session: DlnaSession,
    private val device: DlnaDevice,
    private val url: String,
    private val title: String,
    private val mimeType: String,
    private val isLive: Boolean,
    private val startPositionMs: Long,
    private val autoplay: Boolean,
    private val uriApplied: Ref.BooleanRef
) {
    suspend operator fun invoke(): DlnaLoadResult {
        // The callback only sets the shared flag, so the code holding uriApplied can tell
        // afterwards whether loadInternal invoked it.
        return session.loadInternal(device, url, title, mimeType, isLive, startPositionMs, autoplay) {
            uriApplied.element = true
        }
    }
}
