/*
 * Holds the best-scoring stored sample: its student, its cosine similarity and its pose.
 */
package com.garvalin.chatbfaceattendance.face

data class FaceMatchResult(
    val studentId: String,
    val similarity: Float,
    val matchedPose: String
)
