/*
 * Holds one renderer snapshot; position and duration are nullable, and seekSupported defaults to
 * null.
 */
package com.zalrevan.app.cast.dlna

data class DlnaStatus(
    val transportState: String,
    val positionMs: Long?,
    val durationMs: Long?,
    val seekSupported: Boolean? = null,
)
