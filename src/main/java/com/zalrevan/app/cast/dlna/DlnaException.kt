/*
 * IOException for DLNA calls, carrying an optional UPnP error code and flags about the remote
 * media state.
 */
package com.zalrevan.app.cast.dlna

import java.io.IOException

class DlnaException(
    message: String,
    val upnpErrorCode: Int? = null,
    val remoteMayBePlaying: Boolean = false,
    val previousMediaRetained: Boolean = false,
) : IOException(message)
