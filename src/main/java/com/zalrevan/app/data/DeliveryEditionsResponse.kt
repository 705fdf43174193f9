/*
 * Holds the offered editions and an optional current one.
 */
package com.zalrevan.app.data

data class DeliveryEditionsResponse(
    val versions: List<DeliveryEdition> = emptyList(),
    val current: DeliveryEdition? = null,
)
