/*
 * Holds one face as a bounding box (x, y, width, height), five named landmark points and a
 * confidence value.
 */
package com.garvalin.chatbfaceattendance.face

data class DetectedFace(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val rightEyeX: Float,
    val rightEyeY: Float,
    val leftEyeX: Float,
    val leftEyeY: Float,
    val noseX: Float,
    val noseY: Float,
    val rightMouthX: Float,
    val rightMouthY: Float,
    val leftMouthX: Float,
    val leftMouthY: Float,
    val confidence: Float
)
