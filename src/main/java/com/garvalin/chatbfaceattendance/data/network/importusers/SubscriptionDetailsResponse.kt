/*
 * Wraps a subscription lookup result: a success flag and message alongside the subscription, its
 * payments and a summary.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class SubscriptionDetailsResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val subscription: SubscriptionDetails? = null,
    val payments: List<SubscriptionFeeItem>? = emptyList(),
    val summary: SubscriptionPaymentSummary? = null
)
