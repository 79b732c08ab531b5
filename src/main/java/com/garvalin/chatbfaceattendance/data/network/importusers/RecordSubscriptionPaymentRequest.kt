/*
 * Request body for recording a subscription payment: account type, subscription, amount, date and
 * method are required, and the other fields have defaults.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class RecordSubscriptionPaymentRequest(
    val accountTypeId: String,
    val subscriptionId: String,
    val amount: Double,
    val applyUnallocated: Boolean = false,
    val chargeLabel: String = "",
    val paymentDate: String,
    val paymentMethod: String,
    val paymentMethodType: String = "Offline",
    val paymentType: String = "Collect Fee",
    val walletAmount: Double = 0.0
)
