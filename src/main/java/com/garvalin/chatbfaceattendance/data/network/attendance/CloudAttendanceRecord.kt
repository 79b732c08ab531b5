/*
 * Describes one attendance record held in the cloud; only student, date, check-in and update times
 * are required, the rest may be null.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

data class CloudAttendanceRecord(
    val _id: String? = null,
    val deviceRecordId: String? = null,
    val deviceId: String? = null,
    val studentId: String,
    val studentName: String,
    val attendanceDate: String,
    val checkInAt: Long,
    val checkOutAt: Long? = null,
    val similarity: Float? = null,
    val matchedPose: String? = null,
    val updatedAt: Long
)
