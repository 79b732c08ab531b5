/*
 * Attendance modes; AttendanceSettings defaults to CHECK_IN_ONLY.
 */
package com.garvalin.chatbfaceattendance.core.settings

enum class AttendanceType {
    CHECK_IN_ONLY,
    AUTOMATIC
}
