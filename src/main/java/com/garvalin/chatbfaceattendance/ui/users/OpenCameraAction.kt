/*
 * Wraps one call to openCamera, with a fixed context and both launchers, in a function object, so
 * callers can pass or invoke it as a plain () -> Unit.
 */
package com.garvalin.chatbfaceattendance.ui.users

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher

// Zero-argument action bound to the camera launchers; opens the camera when invoked.
internal class OpenCameraAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {

    /**
     * Each call forwards the same stored context and launchers, and keeps no state between calls.
     */
    override fun invoke() {
        openCamera(
            context = context,
            cameraLauncher = cameraLauncher,
            cameraPermissionLauncher = cameraPermissionLauncher
        )
    }
}
