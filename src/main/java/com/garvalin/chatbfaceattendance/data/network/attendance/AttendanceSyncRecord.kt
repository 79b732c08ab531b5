/*
 * One attendance event for upload, carrying the face match score and pose. checkOutAt may be null
 * when no check-out exists.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

data class AttendanceSyncRecord(
    val deviceRecordId: String,
    val userType: String,
    val userId: String,
    val userName: String,
    val attendanceAction: String,
    val attendanceDate: String,
    val checkInAt: Long,
    val checkOutAt: Long?,
    val similarity: Float,
    val matchedPose: String,
    val updatedAt: Long
)
