/*
 * Describes one attendance record as a Room row, with a column name for each property.
 * Each record carries the matched pose and similarity score, plus the fields that track syncing it
 * to a server: synced flag, server id, retry count, last attempt time and last error.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey
import java.util.UUID

/**
 * Defaults are worked out each time a record is built. deviceRecordId gets a fresh random UUID.
 * userId and userName copy studentId and studentName. All three timestamps take the current clock.
 * attendanceAction is derived from checkOutAt: if it is null the action is "CHECK_IN", otherwise
 * "CHECK_OUT". An explicit value for any of these overrides the default.
 */
@Entity(
    tableName = "attendance_records",
    indices = [
        Index("studentId"), Index("attendanceDate"), Index("studentId", "attendanceDate"),
        Index("deviceRecordId", unique = true), Index("synced")
    ]
)
data class AttendanceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "deviceRecordId") val deviceRecordId: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "studentId") val studentId: String,
    @ColumnInfo(name = "studentName") val studentName: String,
    @ColumnInfo(name = "userType") val userType: String = "STUDENT",
    @ColumnInfo(name = "userId") val userId: String = studentId,
    @ColumnInfo(name = "userName") val userName: String = studentName,
    @ColumnInfo(name = "attendanceDate") val attendanceDate: String,
    @ColumnInfo(name = "recordedAt") val recordedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "checkInAt") val checkInAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "checkOutAt") val checkOutAt: Long? = null,
    @ColumnInfo(name = "attendanceAction") val attendanceAction: String = if (checkOutAt == null) "CHECK_IN" else "CHECK_OUT",
    @ColumnInfo(name = "similarity") val similarity: Float,
    @ColumnInfo(name = "matchedPose") val matchedPose: String,
    @ColumnInfo(name = "synced") val synced: Boolean = false,
    @ColumnInfo(name = "serverRecordId") val serverRecordId: String? = null,
    @ColumnInfo(name = "updatedAt") val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "syncRetryCount") val syncRetryCount: Int = 0,
    @ColumnInfo(name = "lastSyncAttemptAt") val lastSyncAttemptAt: Long? = null,
    @ColumnInfo(name = "lastSyncError") val lastSyncError: String? = null
)
