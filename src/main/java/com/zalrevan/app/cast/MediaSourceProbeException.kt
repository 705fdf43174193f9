/*
 * An IOException carrying a user-facing message, a problem category and an optional HTTP status.
 */
package com.zalrevan.app.cast

import java.io.IOException

internal class MediaSourceProbeException(
    message: String,
    val problem: MediaSourceProblem,
    val httpStatus: Int? = null
) : IOException(message)
