/*
 * Describes one attendance record as a Room row, with a snake_case column name for each property.
 * Each record carries the matched pose and similarity score, plus the fields that track syncing it
 * to a server: synced flag, server id, retry count, last attempt time and last error.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Defaults are worked out each time a record is built. deviceRecordId gets a fresh random UUID.
 * userId and userName copy studentId and studentName. All three timestamps take the current clock.
 * attendanceAction is derived from checkOutAt: if it is null the action is "CHECK_IN", otherwise
 * "CHECK_OUT". An explicit value for any of these overrides the default.
 */
data class AttendanceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "device_record_id") val deviceRecordId: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "student_id") val studentId: String,
    @ColumnInfo(name = "student_name") val studentName: String,
    @ColumnInfo(name = "user_type") val userType: String = "STUDENT",
    @ColumnInfo(name = "user_id") val userId: String = studentId,
    @ColumnInfo(name = "user_name") val userName: String = studentName,
    @ColumnInfo(name = "date") val attendanceDate: String,
    @ColumnInfo(name = "recorded_at") val recordedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "check_in_at") val checkInAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "check_out_at") val checkOutAt: Long? = null,
    @ColumnInfo(name = "attendance_action") val attendanceAction: String = if (checkOutAt == null) "CHECK_IN" else "CHECK_OUT",
    @ColumnInfo(name = "similarity") val similarity: Float,
    @ColumnInfo(name = "matched_pose") val matchedPose: String,
    @ColumnInfo(name = "synced") val synced: Boolean = false,
    @ColumnInfo(name = "server_record_id") val serverRecordId: String? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "sync_retry_count") val syncRetryCount: Int = 0,
    @ColumnInfo(name = "last_sync_attempt_at") val lastSyncAttemptAt: Long? = null,
    @ColumnInfo(name = "last_sync_error") val lastSyncError: String? = null
)
