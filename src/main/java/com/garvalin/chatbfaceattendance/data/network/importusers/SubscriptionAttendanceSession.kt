/*
 * Describes one attendance session. Its defaults give an enabled first session whose start and end
 * times are empty.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class SubscriptionAttendanceSession(
    val key: String = "session_1",
    val name: String = "Session 1",
    val startTime: String = "",
    val endTime: String = "",
    val isEnabled: Boolean = true
)
