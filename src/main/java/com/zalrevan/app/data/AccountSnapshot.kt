/*
 * Immutable record of one account's cached status, connection counts, expiry and update time.
 */
package com.zalrevan.app.data

data class AccountSnapshot(
    val username: String,
    val status: String?,
    val expirationEpochSeconds: Long?,
    val isTrial: Boolean,
    val activeConnections: Int?,
    val maxConnections: Int?,
    val updatedAt: Long
)
