/*
 * Calls stopInternal and then returns true, so a completed stop yields a non-null result.
 */
package com.zalrevan.app.cast.dlna

internal suspend fun DlnaSession.stopAfterFailedLoadInner(device: DlnaDevice): Boolean {
    stopInternal(device)
    return true
}
