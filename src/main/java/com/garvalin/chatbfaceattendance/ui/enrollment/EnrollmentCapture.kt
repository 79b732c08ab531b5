/*
 * Links a saved enrollment image's file path to its capture pose.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

data class EnrollmentCapture(
    val pose: EnrollmentPose,
    val imagePath: String
)
