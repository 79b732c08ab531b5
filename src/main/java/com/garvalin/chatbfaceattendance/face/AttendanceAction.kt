/*
 * Enumerates attendance outcomes, from check-in and check-out to storage-full and error.
 */
package com.garvalin.chatbfaceattendance.face

enum class AttendanceAction {
    CHECKED_IN,
    CHECKED_OUT,
    ALREADY_RECORDED,
    COMPLETED,
    STORAGE_FULL,
    ERROR
}
