/*
 * Byte sizes and record counts for stored users, face images and attendance, each defaulting to
 * zero.
 */
package com.garvalin.chatbfaceattendance.core.storage

data class StorageUsage(
    val usersBytes: Long = 0L,
    val attendanceBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val userCount: Int = 0,
    val faceImageCount: Int = 0,
    val attendanceCount: Int = 0,
    val pendingAttendanceCount: Int = 0
)
