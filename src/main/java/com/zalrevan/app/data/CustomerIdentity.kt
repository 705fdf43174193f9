/*
 * Holds customer profile fields, all optional; phoneVerified defaults to false when absent.
 */
package com.zalrevan.app.data

data class CustomerIdentity(
    val id: Long? = null,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val phoneVerified: Boolean = false,
)
