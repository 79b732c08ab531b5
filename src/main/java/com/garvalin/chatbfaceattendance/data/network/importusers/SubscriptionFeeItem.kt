/*
 * Describes one fee entry of a subscription, carrying original, due, paid and remaining amounts,
 * with dates, period and invoice references.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * Nothing here ties remainingAmount to amount minus paidAmount; the values are held exactly as
 * supplied.
 */
data class SubscriptionFeeItem(
    val _id: String? = null,
    val label: String? = null,
    val originalAmount: Double? = 0.0,
    val amount: Double? = 0.0,
    val paidAmount: Double? = 0.0,
    val dueDate: String? = null,
    val status: String? = null,
    val periodNumber: Int? = null,
    val periodKey: String? = null,
    val paymentType: String? = null,
    val paymentMethod: String? = null,
    val paidDate: String? = null,
    val invoiceId: String? = null,
    val invoiceNumber: String? = null,
    val remainingAmount: Double? = 0.0,
    val notes: String? = null
)
