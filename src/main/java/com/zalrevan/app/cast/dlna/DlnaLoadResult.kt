/*
 * Groups transport state, seek support, warning and timing values, all nullable.
 */
package com.zalrevan.app.cast.dlna

data class DlnaLoadResult(
    val transportState: String?,
    val seekSupported: Boolean?,
    val warning: String? = null,
    val positionMs: Long? = null,
    val durationMs: Long? = null
)
