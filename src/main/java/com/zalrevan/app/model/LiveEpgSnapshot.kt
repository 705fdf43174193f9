/*
 * Optional now and next programme titles, plus the current slot's start and end millisecond
 * values.
 */
package com.zalrevan.app.model

data class LiveEpgSnapshot(
    val nowTitle: String? = null,
    val nextTitle: String? = null,
    val nowStartMs: Long? = null,
    val nowEndMs: Long? = null
)
