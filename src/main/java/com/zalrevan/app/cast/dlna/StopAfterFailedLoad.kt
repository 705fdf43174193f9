package com.zalrevan.app.cast.dlna

// Best-effort renderer stop after a failed load.
internal suspend fun DlnaSession.stopAfterFailedLoad(device: DlnaDevice): Boolean? =
    optional { stopAfterFailedLoadInner(device) }
