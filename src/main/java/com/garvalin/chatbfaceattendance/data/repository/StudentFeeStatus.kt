/*
 * Summarizes one student's fees, with their identifying codes, total, paid, due and overdue
 * amounts, an overdue flag, a status string and the related fee report items.
 */
package com.garvalin.chatbfaceattendance.data.repository

import com.garvalin.chatbfaceattendance.data.network.importusers.FeeCollectionReportItem

data class StudentFeeStatus(
    val studentId: String,
    val studentName: String,
    val memberCode: String,
    val subscriptionCode: String,
    val totalAmount: Double,
    val paidAmount: Double,
    val dueAmount: Double,
    val overdueAmount: Double,
    val isOverdue: Boolean,
    val status: String,
    val rows: List<FeeCollectionReportItem>
)
