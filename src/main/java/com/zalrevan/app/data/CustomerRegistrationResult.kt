/*
 * Holds a registration's request token with an optional message, verification channel and
 * pending-delivery flag.
 */
package com.zalrevan.app.data

data class CustomerRegistrationResult(
    val requestToken: String,
    val message: String? = null,
    val verificationChannel: String? = null,
    val deliveryPending: Boolean = false
)
