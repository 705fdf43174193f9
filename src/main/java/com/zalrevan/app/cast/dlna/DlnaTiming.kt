/*
 * Millisecond timeouts and delays for DLNA work, each defaulted, so callers can override single
 * values through the constructor or copy.
 */
package com.zalrevan.app.cast.dlna

data class DlnaTiming(
    val loadTimeoutMs: Long = 70_000L,
    val commandTimeoutMs: Long = 8_000L,
    val retryDelayMs: Long = 700L,
    val pollDelayMs: Long = 400L,
    val readinessTimeoutMs: Long = 5_000L,
    val seekConfirmationTimeoutMs: Long = 2_000L,
    val optionalPollTimeoutMs: Long = 1_200L,
    val loadReadinessTimeoutMs: Long = 40_000L
)
