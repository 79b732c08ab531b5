/*
 * Invoice summary with nullable id, number and status.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class RecordPaymentInvoice(
    val _id: String? = null,
    val number: String? = null,
    val status: String? = null
)
