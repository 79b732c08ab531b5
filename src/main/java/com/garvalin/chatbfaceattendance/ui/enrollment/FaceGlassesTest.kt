/*
 * Decodes a stored image, runs face attribute detection on it and logs the glasses-related fields
 * under the GlassesTest tag, as a diagnostic that never throws to its caller. The bitmap is
 * decoded first, then passed to a FaceAttributeDetector opened with use so it is closed after
 * detection, and is recycled at the end. Any exception is caught and logged with its stack trace.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.garvalin.chatbfaceattendance.face.FaceAttributeDetector

suspend fun logGlassesTest(
    imagePath: String,
    context: Context
) {

    try {

        // decodeFile gives null when the file is missing or cannot be decoded; the function then
        // logs an error and returns before creating a detector.
        val bitmap = BitmapFactory.decodeFile(imagePath)
            ?: run {
                Log.e(
                    "GlassesTest",
                    "Could not decode FRONT image"
                )
                return
            }

        // use closes the detector even when detectFromPhoto throws, so the exception reaches the
        // outer catch with the detector already released.
        FaceAttributeDetector(context).use { detector ->

            val result =
                detector.detectFromPhoto(bitmap)

            // A null result is logged as an error and no attribute values are reported.
            if (result == null) {

                Log.e(
                    "GlassesTest",
                    "Face attribute detection returned null"
                )

            } else {

                // trimIndent removes the shared leading indentation, so each field prints on its
                // own left-aligned line.
                Log.d(
                    "GlassesTest",
                    """
                                                                ===== GLASSES TEST =====
                                                                eyeglasses=${result.eyeglasses}
                                                                sunglasses=${result.sunglasses}
                                                                hasEyeglasses=${result.hasEyeglasses}
                                                                hasSunglasses=${result.hasSunglasses}
                                                                hasGlasses=${result.hasGlasses}
                                                                result=${result.glassesLabel}
                                                                ========================
                                                                """.trimIndent()
                )

            }

        }

        bitmap.recycle()

    } catch (e: Exception) {

        Log.e(
            "GlassesTest",
            "Glasses test failed",
            e
        )

    }
}
