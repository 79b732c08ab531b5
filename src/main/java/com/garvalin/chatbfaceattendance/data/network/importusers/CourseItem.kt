package com.garvalin.chatbfaceattendance.data.network.importusers

/** One course from the API. */
data class CourseItem(
    val _id: String? = null,
    val title: String? = null,
    val type: String? = null,
    val billingConfig: CourseBillingConfig? = null,
    val subscriptionPlans: List<CourseSubscriptionPlan>? = emptyList(),
)
