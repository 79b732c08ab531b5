/*
 * Stand-in camera for tests (test-side code: pom.xml adds stubs/camera as a test source root). There
 * is no camera device here, so CameraX's real camera2 backend runs against a fake front camera that
 * Robolectric's ShadowCameraManager registers; its frames and stills come from picture files.
 *
 * A test class using it is annotated
 *   @GraphicsMode(GraphicsMode.Mode.NATIVE)
 *   @Config(shadows = [StandInCamera.Session::class, StandInCamera.Planes::class, StandInCamera.Yuv::class,
 *       ShadowImageReader::class, ShadowSurface::class])
 * (Robolectric's legacy ImageReader and Surface shadows: with the native ones no frame gets in and a
 * preview surface is never valid) and calls:
 *   StandInCamera.install(pictures)  registers the camera and starts its sensor (a frame every 33 ms).
 *       Without pictures it reads the setting chatb.camera.pictures: picture files separated by
 *       commas, or a folder (its .png and .jpg files by name). The first one is shown.
 *       install(pictures, 270) mounts the sensor turned, as a phone's front camera is: frames then
 *       come on their side and are upright once turned by their rotationDegrees.
 *   StandInCamera.show(file)         frames and stills from now on show this picture (a frame
 *       already in flight still shows the old one: wait for the result the new one gives).
 *   StandInCamera.openPreview(root)  waits for a PreviewView's TextureView under root and hands it a
 *       surface, which Robolectric never does; until then a bound Preview holds the camera back.
 *   StandInCamera.waitUntil(timeoutMs) { condition }  idles the main looper until the condition
 *       holds (CameraX works on its own threads); fails after the timeout (default 30 s: the
 *       first frame through the face engine waits for OpenCV to load, several seconds).
 *   StandInCamera.uninstall()        stops the sensor and shuts CameraX down (in @After).
 * The camera: id "0", front, sensor orientation 0 unless given (rotationDegrees 0: frames are the
 * picture as is), outputs 640x480, 320x240 and 160x120 in PRIVATE, YUV_420_888 and JPEG. Frames are
 * the picture scaled to the (upright) stream size, in YUV_420_888 (full-range BT.601); stills are JPEGs of it.
 * It leans on internals: the hidden CaptureRequest.getTargets(), the private SurfacePlane
 * constructor, Robolectric's ImageReader FakeSurface and ImageProcessingUtil's native signature.
 */
package com.garvalin.chatbfaceattendance.testing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder

object StandInCamera {
    const val PICTURES = "chatb.camera.pictures"

    private class Request(
        val session: CameraCaptureSession,
        val request: CaptureRequest,
        val callback: CameraCaptureSession.CaptureCallback?,
        val handler: Handler?
    )

    @Volatile private var picture: BufferedImage? = null
    @Volatile private var orientation = 0
    @Volatile private var repeating: Request? = null
    @Volatile private var sensor: Thread? = null
    private val stills = LinkedBlockingQueue<Request>()
    private val frames = ConcurrentHashMap<Size, IntArray>()
    private val posted = ConcurrentHashMap<Surface, Long>()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    fun install(pictures: List<File> = picturesFromSetting(), sensorOrientation: Int = 0) {
        orientation = sensorOrientation
        show(pictures.first())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", frontCamera())
        sensor = thread(isDaemon = true, name = "stand-in camera") { runSensor() }
    }

    fun show(file: File) {
        picture = requireNotNull(ImageIO.read(file)) { "stand-in camera: not a picture: $file" }
        frames.clear()
    }

    fun openPreview(root: View) = waitUntil {
        val listener = findTexture(root)?.surfaceTextureListener
        listener?.onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)
        listener != null
    }

    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "stand-in camera: timed out after $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun uninstall() {
        sensor?.interrupt()
        sensor = null
        repeating = null
        stills.clear()
        posted.clear()
        val shutdown = ProcessCameraProvider.getInstance(context).get(10, TimeUnit.SECONDS).shutdownAsync()
        waitUntil { shutdown.isDone }
    }

    private fun picturesFromSetting(): List<File> {
        val setting = requireNotNull(System.getProperty(PICTURES)) { "stand-in camera: $PICTURES is not set" }
        val folder = File(setting)
        if (!folder.isDirectory) return setting.split(',').map { File(it.trim()) }
        return folder.listFiles { f -> f.extension.lowercase() in setOf("png", "jpg", "jpeg") }!!.sorted()
    }

    private fun findTexture(view: View): TextureView? = when (view) {
        is TextureView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findTexture(view.getChildAt(it)) }
        else -> null
    }

    /** The shown picture scaled to the upright frame and turned back by the sensor's orientation, as ARGB pixels. */
    private fun argb(width: Int, height: Int): IntArray = frames.getOrPut(Size(width, height)) {
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val (w, h) = if (orientation % 180 == 0) width to height else height to width
        scaled.createGraphics().apply {
            translate(width / 2.0, height / 2.0)
            rotate(Math.toRadians(-orientation.toDouble()))
            drawImage(picture, -w / 2, -h / 2, w, h, null)
        }.dispose()
        scaled.getRGB(0, 0, width, height, null, 0, width)
    }

    private fun runSensor() {
        var frameNumber = 0L
        while (true) {
            try {
                Thread.sleep(33)
            } catch (e: InterruptedException) {
                return
            }
            frameNumber++
            repeating?.let { answer(it, frameNumber) }
            while (true) answer(stills.poll() ?: break, frameNumber)
        }
    }

    /** Puts a picture into each ImageReader the request targets, then reports the capture. */
    private fun answer(r: Request, frameNumber: Long) {
        @Suppress("UNCHECKED_CAST")
        val targets = CaptureRequest::class.java.getMethod("getTargets").invoke(r.request) as Collection<Surface>
        var timestamp = frameNumber
        for (surface in targets.filter { it.javaClass.simpleName == "FakeSurface" }) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
            // Robolectric stamps an image with its reader's count of posted images.
            timestamp = posted.merge(surface, 1L, Long::plus)!!
        }
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_INACTIVE)
            .build()
        val callback = r.callback ?: return
        val report = Runnable {
            callback.onCaptureStarted(r.session, r.request, timestamp, frameNumber)
            callback.onCaptureCompleted(r.session, r.request, result)
        }
        r.handler?.post(report) ?: report.run()
    }

    private fun frontCamera(): CC {
        val map = StreamConfigurationMapBuilder.newBuilder()
        // HAL formats: PRIVATE, YUV_420_888 and BLOB (JPEG).
        for (format in intArrayOf(0x22, 0x23, 0x21)) {
            for (size in listOf(Size(640, 480), Size(320, 240), Size(160, 120))) map.addOutputSize(format, size)
        }
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CC.LENS_FACING, CC.LENS_FACING_FRONT)
            set(CC.SENSOR_ORIENTATION, orientation)
            set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CC.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
            set(CC.FLASH_INFO_AVAILABLE, false)
        }
        return characteristics
    }

    /** Records the requests CameraX's capture session makes, for the sensor to answer. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class Session : ShadowCameraCaptureSessionImpl() {
        @RealObject private lateinit var session: CameraCaptureSession

        @Implementation
        override fun setRepeatingRequest(r: CaptureRequest, c: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
            repeating = Request(session, r, c, h)
            return 1
        }

        @Implementation
        override fun capture(r: CaptureRequest, c: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
            stills.add(Request(session, r, c, h))
            return 1
        }

        @Implementation
        override fun close() {
            if (repeating?.session === session) repeating = null
            super.close()
        }
    }

    /** Gives a reader's image the planes of the shown picture: YUV_420_888, or one JPEG plane. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class Planes : ShadowImageReader.ShadowSurfaceImage() {
        @RealObject private lateinit var image: Image
        private val created by lazy { createPlanes() }

        @Implementation
        protected fun getPlanes(): Array<Image.Plane> = created

        @Implementation
        protected fun getPlaneCount(): Int = created.size

        private fun createPlanes(): Array<Image.Plane> {
            val (width, height) = image.width to image.height
            val pixels = argb(width, height)
            if (image.format == ImageFormat.JPEG) {
                val still = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
                still.setRGB(0, 0, width, height, pixels, 0, width)
                val jpeg = ByteArrayOutputStream().also { ImageIO.write(still, "jpg", it) }.toByteArray()
                return arrayOf(plane(0, 0, ByteBuffer.allocateDirect(jpeg.size).put(jpeg).rewind() as ByteBuffer))
            }
            val y = ByteBuffer.allocateDirect(width * height)
            val u = ByteBuffer.allocateDirect(width / 2 * (height / 2))
            val v = ByteBuffer.allocateDirect(width / 2 * (height / 2))
            for (row in 0 until height) for (col in 0 until width) {
                val p = pixels[row * width + col]
                val (r, g, b) = Triple(p shr 16 and 0xff, p shr 8 and 0xff, p and 0xff)
                y.put(row * width + col, (0.299 * r + 0.587 * g + 0.114 * b).roundToInt().toByte())
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = row / 2 * (width / 2) + col / 2
                    u.put(i, (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).roundToInt().coerceIn(0, 255).toByte())
                    v.put(i, (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).roundToInt().coerceIn(0, 255).toByte())
                }
            }
            return arrayOf(plane(width, 1, y), plane(width / 2, 1, u), plane(width / 2, 1, v))
        }

        private fun plane(rowStride: Int, pixelStride: Int, buffer: ByteBuffer): Image.Plane {
            val constructor = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
                .getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
            constructor.isAccessible = true
            return constructor.newInstance(image, rowStride, pixelStride, buffer) as Image.Plane
        }
    }

    /** CameraX's YUV-to-Bitmap conversion (ImageProxy.toBitmap), whose native library is Android-only. */
    @Implements(className = "androidx.camera.core.ImageProcessingUtil", isInAndroidSdk = false)
    class Yuv {
        companion object {
            @JvmStatic
            @Implementation
            fun __staticInitializer__() {
            }

            @JvmStatic
            @Implementation
            fun nativeConvertAndroid420ToBitmap(
                y: ByteBuffer, yRowStride: Int, u: ByteBuffer, uRowStride: Int, v: ByteBuffer, vRowStride: Int,
                yPixelStride: Int, uvPixelStride: Int, bitmap: Bitmap, bitmapRowBytes: Int, width: Int, height: Int
            ): Int {
                val argb = IntArray(width * height) { i ->
                    val (row, col) = i / width to i % width
                    val uv = row / 2 * uRowStride + col / 2 * uvPixelStride
                    toArgb(
                        y.get(row * yRowStride + col * yPixelStride).toInt() and 0xff,
                        (u.get(uv).toInt() and 0xff) - 128,
                        (v.get(row / 2 * vRowStride + col / 2 * uvPixelStride).toInt() and 0xff) - 128
                    )
                }
                bitmap.setPixels(argb, 0, width, 0, 0, width, height)
                return 0
            }

            private fun toArgb(luma: Int, cb: Int, cr: Int): Int {
                val r = (luma + 1.402 * cr).roundToInt().coerceIn(0, 255)
                val g = (luma - 0.344136 * cb - 0.714136 * cr).roundToInt().coerceIn(0, 255)
                val b = (luma + 1.772 * cb).roundToInt().coerceIn(0, 255)
                return (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
    }
}
