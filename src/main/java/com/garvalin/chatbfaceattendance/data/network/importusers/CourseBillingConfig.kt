package com.garvalin.chatbfaceattendance.data.network.importusers

/** Fee breakdown as returned by the course API. */
data class CourseBillingConfig(
    val amount: Double? = 0.0,
    val billingType: String? = null,
    val registrationFee: Double? = 0.0,
    val securityDeposit: Double? = 0.0,
    val taxEnabled: Boolean? = false,
    val taxPercentage: Double? = 0.0,
    val recurringBillingCycle: CourseRecurringBillingCycle? = null,
)
