/*
 * Loads the OpenCV native library once and records success in a volatile flag so that every thread
 * sees it. A failed or throwing attempt leaves the flag false, so a later initialize call tries
 * again, and isInitialized only reads the flag.
 */
package com.garvalin.chatbfaceattendance.face

import android.util.Log
import org.opencv.android.OpenCVLoader

object OpenCvManager {

    private const val TAG = "OpenCvManager"

    @Volatile
    private var initialized = false

    fun initialize(): Boolean {
        if (initialized) {
            return true
        }

        return try {
            val success = OpenCVLoader.initLocal()

            initialized = success

            if (success) {
                Log.d(TAG, "OpenCV initialized successfully")
            } else {
                Log.e(TAG, "OpenCV initialization failed")
            }

            success
        } catch (exception: Exception) {
            Log.e(TAG, "OpenCV initialization error", exception)
            false
        }
    }

    fun isInitialized(): Boolean {
        return initialized
    }
}
