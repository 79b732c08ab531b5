/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which Maven Central does
 * not serve. It has only the members the enrollment screen calls. FaceDetector.process hands the
 * frame to the app's YuNet detector (OpenCV's FaceDetectorYN with the app's model), on the upright
 * frame as ML Kit sees it (turned by the InputImage's rotation, not mirrored), and works out each
 * Face from the detector's box and landmarks, "right eye" being the eye on the image's left:
 *   headEulerAngleY = atan(2 * (nose x - eye midpoint x) / eye distance x), in degrees, positive
 *     when the nose lies toward the image's right (the person turned to their own left);
 *   headEulerAngleZ = atan2(right eye y - left eye y, left eye x - right eye x), in degrees.
 * The options are accepted and not used. The Task is already complete when process returns; its
 * listeners run on the main thread, as ML Kit's do. Frames: YUV_420_888 media images. getClient
 * also starts ML Kit's context, which its MlKitInitProvider starts on a device (InputImage needs
 * it; Robolectric starts no content providers).
 */
package com.google.mlkit.vision.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.garvalin.chatbfaceattendance.face.OpenCvManager
import com.garvalin.chatbfaceattendance.face.YuNetFaceDetector
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.roundToInt

class Face(val boundingBox: Rect, val headEulerAngleY: Float, val headEulerAngleZ: Float)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setMinFaceSize(minFaceSize: Float) = this
        fun enableTracking() = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_ALL = 2
    }
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Context
        MlKitContext.initializeIfNeeded(application)
        return FaceDetector(application)
    }
}

class FaceDetector internal constructor(private val context: Context) : Closeable {
    private val detector by lazy {
        OpenCvManager.initialize()
        YuNetFaceDetector(context)
    }

    fun process(image: InputImage): Task<List<Face>> = try {
        Tasks.forResult(detector.detect(uprightBitmap(image)).map { face ->
            val eyeMidX = (face.rightEyeX + face.leftEyeX) / 2f
            val eyeDistance = maxOf(abs(face.leftEyeX - face.rightEyeX), 1e-3f)
            Face(
                Rect(face.x.roundToInt(), face.y.roundToInt(), (face.x + face.width).roundToInt(), (face.y + face.height).roundToInt()),
                Math.toDegrees(atan(2.0 * (face.noseX - eyeMidX) / eyeDistance)).toFloat(),
                Math.toDegrees(atan2((face.rightEyeY - face.leftEyeY).toDouble(), (face.leftEyeX - face.rightEyeX).toDouble())).toFloat()
            )
        })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}

    /** Converts the YUV_420_888 media image to ARGB (BT.601) and turns it clockwise by its rotation. */
    private fun uprightBitmap(image: InputImage): Bitmap {
        val media = requireNotNull(image.mediaImage) { "only media images are supported" }
        val (yPlane, uPlane, vPlane) = media.planes
        val w = media.width
        val h = media.height
        val turned = image.rotationDegrees % 180 != 0
        val outW = if (turned) h else w
        val outH = if (turned) w else h
        val argb = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val luma = yPlane.buffer.get(y * yPlane.rowStride + x * yPlane.pixelStride).toInt() and 0xff
            val u = (uPlane.buffer.get((y / 2) * uPlane.rowStride + (x / 2) * uPlane.pixelStride).toInt() and 0xff) - 128
            val v = (vPlane.buffer.get((y / 2) * vPlane.rowStride + (x / 2) * vPlane.pixelStride).toInt() and 0xff) - 128
            val r = (luma + 1.402f * v).roundToInt().coerceIn(0, 255)
            val g = (luma - 0.344f * u - 0.714f * v).roundToInt().coerceIn(0, 255)
            val b = (luma + 1.772f * u).roundToInt().coerceIn(0, 255)
            val (ox, oy) = when (image.rotationDegrees) {
                90 -> h - 1 - y to x
                180 -> w - 1 - x to h - 1 - y
                270 -> y to w - 1 - x
                else -> x to y
            }
            argb[oy * outW + ox] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(argb, outW, outH, Bitmap.Config.ARGB_8888)
    }
}
