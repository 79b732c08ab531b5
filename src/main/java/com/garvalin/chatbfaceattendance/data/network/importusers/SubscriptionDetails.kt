/*
 * Models one subscription: its student, its payment items, total paid, pending amount and status,
 * all nullable with defaults.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class SubscriptionDetails(
    val _id: String? = null,
    val subscriptionID: String? = null,
    val studentId: SubscriptionStudent? = null,
    val paymentsData: List<SubscriptionFeeItem>? = emptyList(),
    val totalPaid: Double? = 0.0,
    val pendingAmount: Double? = 0.0,
    val status: String? = null
)
