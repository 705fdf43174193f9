/*
 * Extends IOException, so existing IOException handlers also catch it.
 */
package com.zalrevan.app.cast.relay

import java.io.IOException

class TvRelayKeepAliveException(message: String) : IOException(message)
