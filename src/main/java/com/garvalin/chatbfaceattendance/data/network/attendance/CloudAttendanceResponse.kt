/*
 * Wraps a cloud attendance reply; by default it is unsuccessful, with no records or pagination.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

data class CloudAttendanceResponse(
    val success: Boolean = false,
    val message: String? = null,
    val records: List<CloudAttendanceRecord> = emptyList(),
    val pagination: AttendancePagination? = null
)
