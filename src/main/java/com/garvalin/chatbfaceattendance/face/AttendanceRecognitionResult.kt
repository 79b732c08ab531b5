/*
 * Models each outcome of a face match as a closed set of cases, so an exhaustive when must handle
 * every one; matched cases carry the student's id, name and similarity score.
 */
package com.garvalin.chatbfaceattendance.face

sealed class AttendanceRecognitionResult {
    /**
     * Only check-in also records which pose matched.
     */
    data class CheckedIn(
        val studentId: String,
        val studentName: String,
        val similarity: Float,
        val matchedPose: String
    ) : AttendanceRecognitionResult()

    data class CheckedOut(
        val studentId: String,
        val studentName: String,
        val similarity: Float
    ) : AttendanceRecognitionResult()

    data class AlreadyRecorded(
        val studentId: String,
        val studentName: String,
        val similarity: Float
    ) : AttendanceRecognitionResult()

    data class AttendanceCompleted(
        val studentId: String,
        val studentName: String,
        val similarity: Float
    ) : AttendanceRecognitionResult()

    /**
     * Carries just the similarity score, since no student is named.
     */
    data class UnknownFace(val similarity: Float) : AttendanceRecognitionResult()

    /**
     * Singleton cases carry no data: no face, or more than one.
     */
    data object NoFace : AttendanceRecognitionResult()
    data object MultipleFaces : AttendanceRecognitionResult()

    data class Error(val message: String) : AttendanceRecognitionResult()
}
