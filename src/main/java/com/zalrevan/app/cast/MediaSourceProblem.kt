/*
 * Failure categories that MediaSourceProbe attaches to each exception it throws.
 */
package com.zalrevan.app.cast

internal enum class MediaSourceProblem {
    INVALID_SOURCE,
    FORBIDDEN,
    NOT_FOUND,
    HTTP_ERROR,
    NOT_MEDIA,
    UNREACHABLE
}
