/*
 * Summarizes fee collection totals: money sums as doubles and record counts per payment status,
 * each defaulting to zero. Every field is nullable, so an explicit null can still replace a zero
 * default.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class FeeCollectionStats(
    val totalRecords: Int? = 0,
    val totalAmount: Double? = 0.0,
    val totalPaidAmount: Double? = 0.0,
    val totalDueAmount: Double? = 0.0,
    val totalOverdueAmount: Double? = 0.0,
    val paidCount: Int? = 0,
    val partialCount: Int? = 0,
    val pendingCount: Int? = 0,
    val overdueCount: Int? = 0,
    val refundedCount: Int? = 0,
    val cancelledCount: Int? = 0,
    val totalStudents: Int? = 0,
    val totalSubscriptions: Int? = 0
)
