/*
 * Holds one face's box, its best match and pose, the detected glasses and mask traits, and the
 * attendance outcome; two derived flags sort that outcome into groups.
 */
package com.garvalin.chatbfaceattendance.face

data class RecognizedFaceResult(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val studentId: String?,
    val studentName: String?,
    val similarity: Float,
    val matchedPose: String?,
    val recognized: Boolean,
    val userType: String = "STUDENT",
    val memberCode: String = "",

    val hasGlasses: Boolean = false,
    val hasMask: Boolean = false,

    val eyeglassesProbability: Float = 0f,
    val sunglassesProbability: Float = 0f,
    val maskProbability: Float = 0f,

    val attendanceAction: AttendanceAction? = null
) {
    /**
     * True only for CHECKED_IN or CHECKED_OUT; a null action or any other value gives false.
     */
    val attendanceRecorded: Boolean
        get() = attendanceAction == AttendanceAction.CHECKED_IN ||
                attendanceAction == AttendanceAction.CHECKED_OUT

    /**
     * Covers ALREADY_RECORDED and COMPLETED, which give false in attendanceRecorded, so the two
     * flags are never both true.
     */
    val alreadyRecorded: Boolean
        get() = attendanceAction == AttendanceAction.ALREADY_RECORDED ||
                attendanceAction == AttendanceAction.COMPLETED
}
