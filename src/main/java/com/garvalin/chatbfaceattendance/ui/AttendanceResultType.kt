/*
 * Enumerates the outcomes a face-attendance scan can report to the screen.
 */
package com.garvalin.chatbfaceattendance.ui

enum class AttendanceResultType {
    SCANNING,
    RECOGNIZED,
    CHECKED_IN,
    CHECKED_OUT,
    ALREADY_RECORDED,
    COMPLETED,
    UNKNOWN,
    ERROR
}
