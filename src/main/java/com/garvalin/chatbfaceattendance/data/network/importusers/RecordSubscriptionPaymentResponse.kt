/*
 * Payment result with success flag, message and invoice, all nullable.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class RecordSubscriptionPaymentResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val invoice: RecordPaymentInvoice? = null
)
