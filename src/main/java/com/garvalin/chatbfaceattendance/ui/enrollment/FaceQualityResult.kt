/*
 * Holds the validity flag and prompt text shown during enrollment.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

data class FaceQualityResult(
    val valid: Boolean,
    val message: String
)
