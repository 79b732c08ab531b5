/*
 * Releases the face detector and camera executor together when the owning Compose effect is
 * disposed, so neither outlives the screen using them.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.ExecutorService

class FaceCameraDisposable(
    private val detector: FaceDetector,
    private val cameraExecutor: ExecutorService
) : DisposableEffectResult {

    override fun dispose() {
        detector.close()
        cameraExecutor.shutdown()
    }
}
