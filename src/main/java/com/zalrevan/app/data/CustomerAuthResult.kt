/*
 * Bundles a login token with optional expiry, identity and streaming credentials.
 */
package com.zalrevan.app.data

data class CustomerAuthResult(
    val token: String,
    val expiresAt: String? = null,
    val customer: CustomerIdentity? = null,
    val streamingCredentials: SessionStore.Credentials? = null,
)
