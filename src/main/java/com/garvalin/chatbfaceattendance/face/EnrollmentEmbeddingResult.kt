/*
 * Pairs a packed embedding byte array with a float quality score.
 */
package com.garvalin.chatbfaceattendance.face

data class EnrollmentEmbeddingResult(
    val embedding: ByteArray,
    val qualityScore: Float
)
