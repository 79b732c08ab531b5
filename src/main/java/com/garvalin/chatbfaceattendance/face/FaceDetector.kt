/*
 * Contract for finding faces in a bitmap and releasing detector resources.
 */
package com.garvalin.chatbfaceattendance.face

import android.graphics.Bitmap

interface FaceDetector {
    fun detect(bitmap: Bitmap): List<DetectedFace>
    fun release()
}
