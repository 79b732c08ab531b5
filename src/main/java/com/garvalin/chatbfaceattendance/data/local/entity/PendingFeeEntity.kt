/*
 * Describes one student's cached fee totals for one month as a Room row in pending_fees.
 */
package com.garvalin.chatbfaceattendance.data.local.entity

import androidx.room3.Entity
import androidx.room3.Index

@Entity(
    tableName = "pending_fees",
    primaryKeys = ["studentId", "month"],
    indices = [Index("studentId"), Index("month")]
)
data class PendingFeeEntity(
    val studentId: String,
    val month: String,
    val studentName: String,
    val memberCode: String,
    val subscriptionCode: String,
    val totalAmount: Double,
    val paidAmount: Double,
    val dueAmount: Double,
    val overdueAmount: Double,
    val isOverdue: Boolean,
    val status: String,
    val updatedAt: Long
)
