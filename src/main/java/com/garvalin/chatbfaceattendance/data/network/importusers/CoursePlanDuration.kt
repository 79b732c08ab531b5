package com.garvalin.chatbfaceattendance.data.network.importusers

/** Duration object embedded inside [CourseRecurringBillingCycle]. */
data class CoursePlanDuration(
    val value: Int? = 1,
    val unit: String? = "month",
)
