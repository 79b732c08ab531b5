/*
 * Enumerates the app's navigable screens; each constant identifies one destination to show.
 */
package com.garvalin.chatbfaceattendance.navigation

enum class AppScreen {
    HOME,
    REGISTERED_STUDENTS,
    STUDENT_ENROLLMENT,
    FACE_ENROLLMENT,
    ATTENDANCE_CAMERA,
    ATTENDANCE_HISTORY,
    USER_ATTENDANCE_HISTORY,
    FEE_COLLECTION,
    STUDENT_FEE_DETAILS,
    SETTINGS
}
