/*
 * Describes a plan as an immutable value, where only id and name are required and the rest take
 * defaults.
 */
package com.zalrevan.app.data

data class CustomerPlan(
    val id: Int,
    val name: String,
    val type: String? = null,
    val platform: String? = null,
    val durationDays: Int = 0,
    val durationHours: Int = 0,
    val price: Double = 0.0,
    val maxConnections: Int = 1,
    val allowAdult: Boolean = false
)
