/*
 * Holds one row of a fee collection report, joining invoice, payment, due-date and student/course
 * details in a single flat record with no behaviour of its own.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * Every property is nullable and defaults to null, except studentBranchIds, which defaults to an
 * empty list, so an instance can be built from any subset of values. dueAmount, overdueAmount and
 * isOverdue are stored as given rather than derived from amount and paidAmount, and dates stay
 * unparsed strings.
 */
data class FeeCollectionReportItem(
    val _id: String? = null,
    val userId: String? = null,
    val customerId: String? = null,
    val courseId: String? = null,
    val subscriptionId: String? = null,
    val invoiceId: String? = null,
    val invoiceNumber: String? = null,

    val entryType: String? = null,
    val chargeLabel: String? = null,
    val periodNumber: Int? = null,
    val periodKey: String? = null,
    val label: String? = null,

    val amount: Double? = null,
    val paidAmount: Double? = null,

    val dueDate: String? = null,
    val status: String? = null,
    val notes: String? = null,
    val paymentType: String? = null,
    val paymentMethod: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val paidDate: String? = null,

    val dueAmount: Double? = null,
    val overdueAmount: Double? = null,
    val isOverdue: Boolean? = null,

    val subscriptionCode: String? = null,
    val studentId: String? = null,

    val studentName: String? = null,
    val studentMemberCode: String? = null,
    val studentPhone: String? = null,
    val courseName: String? = null,
    val courseType: String? = null,

    val studentDivision: String? = null,

    val studentBranchIds: List<String>? = emptyList()

)
