/*
 * Holds a plan discount, which defaults to a percentage unit with value zero.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CoursePlanDiscount(
    val unit: String? = "percentage",
    val value: Double? = 0.0,
)
