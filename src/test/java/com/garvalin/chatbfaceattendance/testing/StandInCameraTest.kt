package com.garvalin.chatbfaceattendance.testing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurface

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [
        StandInCamera.Session::class, StandInCamera.Planes::class, StandInCamera.Yuv::class,
        ShadowImageReader::class, ShadowSurface::class
    ]
)
class StandInCameraTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun stopCamera() = StandInCamera.uninstall()

    @Test
    fun theAnalyzerGetsFramesOfTheShownPicture() {
        StandInCamera.install(listOf(face("blank")))
        StandInCamera.show(face("a_front"))
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val frame = AtomicReference<Bitmap>()
        val analysis = ImageAnalysis.Builder().build()
        analysis.setAnalyzer(Executors.newSingleThreadExecutor()) { image ->
            frame.compareAndSet(null, image.toBitmap())
            image.close()
        }
        val provider = ProcessCameraProvider.getInstance(context)
        StandInCamera.waitUntil { provider.isDone }
        provider.get().bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
        StandInCamera.waitUntil { frame.get() != null }
        // The face's skin (232, 190, 160) on its cheek, within the YUV round trip.
        val cheek = frame.get().getPixel(250, 260)
        assertEquals(232f, Color.red(cheek).toFloat(), 6f)
        assertEquals(160f, Color.blue(cheek).toFloat(), 6f)
    }

    private fun face(name: String) = File(javaClass.getResource("/faces/$name.png")!!.path)
}
