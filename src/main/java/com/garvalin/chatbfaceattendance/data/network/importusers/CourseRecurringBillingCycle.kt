/*
 * Describes a recurring billing cycle by key and name, with its length given as a duration.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CourseRecurringBillingCycle(
    val duration: CoursePlanDuration? = null,
    val key: String? = null,
    val name: String? = null,
)
