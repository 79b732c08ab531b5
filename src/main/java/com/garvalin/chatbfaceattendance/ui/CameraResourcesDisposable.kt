/*
 * Releases camera work when a Compose effect is disposed: the frame executor stops accepting tasks
 * and the recognition coroutines are cancelled.
 */
package com.garvalin.chatbfaceattendance.ui

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class CameraResourcesDisposable(
    private val cameraExecutor: ExecutorService,
    private val recognitionScope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        // shutdown lets already queued tasks finish but rejects new submissions.
        cameraExecutor.shutdown()
        recognitionScope.cancel()
    }
}
