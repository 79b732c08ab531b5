/*
 * Holds a chosen plan's pricing terms as an immutable value; registration fee and security deposit
 * default to zero, and additional charges default to an empty list.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class SelectedSubscriptionPlan(
    val planId: String,
    val title: String,
    val billingType: String,
    val duration: CoursePlanDuration,
    val price: Double,
    val taxEnabled: Boolean,
    val taxPercentage: Double,
    val paymentFrequency: String,
    val discount: CoursePlanDiscount,
    val additionalCharges: List<Any> = emptyList(),
    val registrationFee: Double = 0.0,
    val securityDeposit: Double = 0.0
)
