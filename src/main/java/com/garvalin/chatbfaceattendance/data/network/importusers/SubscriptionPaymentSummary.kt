/*
 * Payment totals and period counts for a subscription; every field is nullable and defaults to
 * zero, except paymentAllocationMethod, which defaults to null.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class SubscriptionPaymentSummary(
    val totalAmount: Double? = 0.0,
    val totalPaid: Double? = 0.0,
    val totalPending: Double? = 0.0,
    val nextPaymentAmount: Double? = 0.0,
    val totalPayments: Int? = 0,
    val totalPeriods: Int? = 0,
    val paidPeriods: Int? = 0,
    val partialPeriods: Int? = 0,
    val pendingPeriods: Int? = 0,
    val paymentAllocationMethod: String? = null,
)
