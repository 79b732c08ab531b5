/*
 * Holds one course subscription plan; every field is nullable and has a default, so a plan can be
 * built from any subset of its fields.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * Prices, fees and the tax flag default to zero or false, and the other fields default to null.
 */
data class CourseSubscriptionPlan(
    val _id: String? = null,
    val title: String? = null,
    val billingType: String? = null,
    val duration: CoursePlanDuration? = null,
    val discount: CoursePlanDiscount? = null,
    val price: Double? = 0.0,
    val registrationFee: Double? = 0.0,
    val securityDeposit: Double? = 0.0,
    val taxEnabled: Boolean? = false,
    val taxPercentage: Double? = 0.0,
    val paymentFrequency: String? = null,
    val additionalCharges: List<Any>? = emptyList(),
)
