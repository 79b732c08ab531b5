/*
 * Notification choices; phone sending defaults on, and phone is the only required argument.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class SubscriptionNotificationPreferences(
    val sendEmail: Boolean = false,
    val sendPhone: Boolean = true,
    val email: String = "",
    val countryCode: String = "+91",
    val phone: String
)
