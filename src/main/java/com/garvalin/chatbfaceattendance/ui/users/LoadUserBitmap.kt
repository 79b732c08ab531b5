/*
 * Suspending helper that hands an image path to FaceImageLoader and returns its nullable bitmap
 * result.
 */
package com.garvalin.chatbfaceattendance.ui.users

import android.graphics.Bitmap
import com.garvalin.chatbfaceattendance.face.FaceImageLoader

suspend fun loadUserBitmap(imagePath: String): Bitmap? {
    return FaceImageLoader.loadCorrectlyOrientedBitmap(imagePath)
}
