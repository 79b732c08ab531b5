/*
 * Carries the values needed to create a subscription; the caller must supply the ids, course,
 * payment frequency, plan, start and end dates and notification preferences, while every other
 * field has a default.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * If the payment fields are omitted, the payment is pending, offline and cash, with a null
 * paidDate; lists start empty except attendanceSessions, which holds one default session, and both
 * fees start at 0.0.
 */
data class CreateSubscriptionRequest(
    val userId: String,
    val accountTypeId: String,
    val studentId: String,
    val customerId: String,
    val courseId: String,
    val courseType: String,
    val paymentFrequency: String,
    val paymentFrequencyDuration: PaymentFrequencyDuration,
    val selectedSubscriptionPlan: SelectedSubscriptionPlan,
    val startDate: String,
    val endDate: String,
    val paymentStatus: String = "Pending",
    val paymentType: String = "Offline",
    val paymentMethod: String = "Cash",
    val paidDate: String? = null,
    val paymentsData: List<Any> = emptyList(),
    val workingDays: List<String> = emptyList(),
    val attendanceSessions: List<SubscriptionAttendanceSession> = listOf(
        SubscriptionAttendanceSession()
    ),
    val notificationPreferences: SubscriptionNotificationPreferences,
    val registrationFee: Double = 0.0,
    val securityDeposit: Double = 0.0,
    val notifications: List<Any> = emptyList()
)
