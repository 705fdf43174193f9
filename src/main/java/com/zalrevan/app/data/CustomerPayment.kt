/*
 * Holds one customer payment as an immutable value: status, amount, optional Pix code, QR code and
 * due date, and paid or processed flags.
 */
package com.zalrevan.app.data

data class CustomerPayment(
    val id: String,
    val status: String,
    val amount: Double,
    val pixCode: String?,
    val pixQrCode: String?,
    val dueDate: String?,
    val paidAt: String? = null,
    val processedAt: String? = null,
    val paid: Boolean = false,
    val processed: Boolean = false,
    val plan: CustomerPlan? = null,
    val reused: Boolean = false
)
