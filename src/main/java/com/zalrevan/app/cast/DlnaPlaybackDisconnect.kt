/*
 * Gets the status used when disconnecting from a device by delegating to optionalStatus.
 */
package com.zalrevan.app.cast

import com.zalrevan.app.cast.dlna.DlnaDevice
import com.zalrevan.app.cast.dlna.DlnaStatus

internal suspend fun DlnaPlaybackController.disconnectStatus(device: DlnaDevice): DlnaStatus =
    optionalStatus(device)
