/*
 * Holds a customer's subscription state and limits; plan and raw lifecycle JSON are optional.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject

data class CustomerSubscription(
    val state: String,
    val active: Boolean,
    val trial: Boolean,
    val expiresAt: String?,
    val maxConnections: Int,
    val allowAdult: Boolean,
    val plan: CustomerPlan?,
    val lifecycle: JsonObject? = null
)
