/*
 * The head poses an enrollment capture can record: front, left and right.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

enum class EnrollmentPose {
    FRONT,
    LEFT,
    RIGHT
}
