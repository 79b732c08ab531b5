/*
 * Scores one face image for eye openness, eyeglasses, mask and sunglasses with an ONNX model,
 * loaded from app assets into a session that lives as long as this object. Both crop entry points
 * pad a face box, cut it out of the photo and pass it to detect. detect letterboxes the crop to
 * 128x128, turns it into planar RGB floats, runs the session and maps the first five output values
 * into a FaceAttributeResult. detectFromPhoto finds the box itself and requires exactly one face,
 * while detectFromDetectedFace takes a box from the caller. The detect methods return null on
 * failure, and close must come last because it shuts the shared session.
 */
package com.garvalin.chatbfaceattendance.face

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import java.io.Closeable
import java.nio.FloatBuffer

class FaceAttributeDetector(private val context: Context) : Closeable {

    companion object {
        private const val TAG = "FaceAttributeDetector"
        private const val MODEL_NAME = "face_attrib_net.onnx"
        private const val INPUT_NAME = "image"
        /**
         * Side length of the square model input; both letterboxTo128 and the tensor shape in
         * detect depend on it.
         */
        private const val INPUT_SIZE = 128
    }

    private val environment: OrtEnvironment
    private val session: OrtSession

    init {
        environment = OrtEnvironment.getEnvironment()

        // The whole model is read into memory and handed to the session as bytes, so a missing
        // asset makes the constructor throw.
        val modelBytes = context.assets.open(MODEL_NAME).use { input ->
            input.readBytes()
        }

        session = environment.createSession(
            modelBytes,
            OrtSession.SessionOptions()
        )

        Log.d(
            TAG,
            "Face attribute model initialized"
        )


        // Logging the session's tensor names makes it possible to check that INPUT_NAME and the
        // assumed output order match the loaded model.
        Log.d(
            TAG,
            "Inputs=${session.inputNames}, Outputs=${session.outputNames}"
        )

    }

    /**
     * Returns null for an empty bitmap, an inference error, or an output with fewer than five
     * values; the caller's bitmap is never recycled here.
     */
    fun detect(faceBitmap: Bitmap): FaceAttributeResult? {
        if (faceBitmap.width <= 0 || faceBitmap.height <= 0) return null

        var modelBitmap: Bitmap? = null
        var inputTensor: OnnxTensor? = null

        return try {
            modelBitmap = letterboxTo128(faceBitmap)
            val inputData = bitmapToRgbCHWFloat(modelBitmap)

            // The shape 1x3x128x128 matches the channel-first layout that bitmapToRgbCHWFloat
            // produces.
            inputTensor = OnnxTensor.createTensor(
                environment,
                FloatBuffer.wrap(inputData),
                longArrayOf(1, 3, INPUT_SIZE.toLong(), INPUT_SIZE.toLong())
            )

            val inputs = mapOf(INPUT_NAME to inputTensor)

            // use closes the result set. The return null inside it leaves detect directly, and the
            // finally block still frees the tensor and the scaled bitmap.
            session.run(inputs).use { results ->
                val value = results[0].value!!
                val probs = extractProbabilities(value)

                // The index mapping below assumes the model emits at least five scores in this
                // fixed order; any extra values are ignored.
                if (probs == null || probs.size < 5) {
                    Log.e(TAG, "Unexpected model output: ${value.javaClass.name}")
                    return null
                }

                val attrs = FaceAttributeResult(
                    leftEyeOpen = probs[0],
                    rightEyeOpen = probs[1],
                    eyeglasses = probs[2],
                    mask = probs[3],
                    sunglasses = probs[4]
                )

                Log.d(
                    TAG,
                    """
                    Attributes:
                    leftEye=${attrs.leftEyeOpen.format()}
                    rightEye=${attrs.rightEyeOpen.format()}
                    eyeglasses=${attrs.eyeglasses.format()}
                    mask=${attrs.mask.format()}
                    sunglasses=${attrs.sunglasses.format()}
                    result=${attrs.glassesLabel}
                    """.trimIndent()
                )

                attrs
            }
        } catch (e: Exception) {
            Log.e(TAG, "Face attribute inference failed", e)
            null
        } finally {
            inputTensor?.close()

            if (
                modelBitmap != null &&
                modelBitmap !== faceBitmap &&
                !modelBitmap.isRecycled
            ) {
                modelBitmap.recycle()
            }
        }
    }

    /**
     * Builds a channel-first float array with values in [0, 1] and alpha dropped: all red values
     * first, then all green, then all blue. For a 128x128 bitmap the plane is 16384, so pixel 5
     * lands at indices 5, 16389 and 32773.
     */
    private fun bitmapToRgbCHWFloat(bitmap: Bitmap): FloatArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)

        bitmap.getPixels(
            pixels,
            0,
            w,
            0,
            0,
            w,
            h
        )

        val plane = w * h
        val input = FloatArray(plane * 3)

        for (i in pixels.indices) {
            val pixel = pixels[i]

            val r = Color.red(pixel) / 255f
            val g = Color.green(pixel) / 255f
            val b = Color.blue(pixel) / 255f

            input[i] = r
            input[plane + i] = g
            input[plane * 2 + i] = b
        }

        return input
    }

    /**
     * Scales the source to fit inside a black 128x128 square, keeps its aspect ratio and centres
     * it. For a 200x100 source the scale is min(0.64, 1.28) = 0.64, so a 128x64 image is drawn at
     * top 32, with black bands above and below.
     */
    private fun letterboxTo128(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(
            INPUT_SIZE,
            INPUT_SIZE,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(output)
        canvas.drawColor(Color.BLACK)

        val scale = minOf(
            INPUT_SIZE.toFloat() / source.width.toFloat(),
            INPUT_SIZE.toFloat() / source.height.toFloat()
        )

        // coerceAtLeast(1) stops a very thin source from collapsing to a zero-size destination
        // rectangle.
        val drawW = (source.width * scale).toInt().coerceAtLeast(1)
        val drawH = (source.height * scale).toInt().coerceAtLeast(1)

        val left = (INPUT_SIZE - drawW) / 2
        val top = (INPUT_SIZE - drawH) / 2

        canvas.drawBitmap(
            source,
            null,
            Rect(
                left,
                top,
                left + drawW,
                top + drawH
            ),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        )

        return output
    }

    /**
     * Accepts either a flat FloatArray or a batch array whose first row is a FloatArray, which is
     * what a 1xN float output gives; anything else yields null.
     */
    private fun extractProbabilities(output: Any?): FloatArray? {
        return when (output) {
            is FloatArray -> output

            is Array<*> -> {
                val first = output.firstOrNull()

                when (first) {
                    is FloatArray -> first
                    else -> null
                }
            }

            else -> null
        }
    }

    private fun Float.format(): String {
        return "%.3f".format(this)
    }


    /**
     * Crops the caller's face box out of the photo and runs detect on it. Returns null for a
     * recycled or empty photo, for a box lying outside the image, or on any failure.
     */
    fun detectFromDetectedFace(
        photoBitmap: Bitmap,
        face: DetectedFace
    ): FaceAttributeResult? {

        if (
            photoBitmap.width <= 0 ||
            photoBitmap.height <= 0 ||
            photoBitmap.isRecycled
        ) {
            Log.e(TAG, "Invalid bitmap for attribute detection")
            return null
        }

        var cropped: Bitmap? = null

        return try {

            // Pad the face box by 15% on each side before cropping
            val padX = face.width * 0.15f
            val padY = face.height * 0.15f

            // toInt truncates before the clamps pull the edges inside the photo. For a box at
            // x=100, y=50 of size 200x200, the padding is 30, giving left 70, top 20, right 330
            // and bottom 280 before clamping.
            val left = (face.x - padX)
                .toInt()
                .coerceAtLeast(0)

            val top = (face.y - padY)
                .toInt()
                .coerceAtLeast(0)

            val right = (face.x + face.width + padX)
                .toInt()
                .coerceAtMost(photoBitmap.width)

            val bottom = (face.y + face.height + padY)
                .toInt()
                .coerceAtMost(photoBitmap.height)

            val width = right - left
            val height = bottom - top

            // Both sizes are zero or negative when the box lies wholly outside the photo, and
            // createBitmap would reject them.
            if (width <= 0 || height <= 0) {
                Log.e(TAG, "Invalid detected face crop")
                return null
            }

            // createBitmap may return the photo itself when the region covers all of it, which is
            // why the finally block checks identity before recycling.
            cropped = Bitmap.createBitmap(
                photoBitmap,
                left,
                top,
                width,
                height
            )

            Log.d(
                TAG,
                "Attendance attribute crop: left=$left, top=$top, width=$width, height=$height"
            )

            // detect handles its own errors and never recycles its input, so the finally block
            // here owns the cropped bitmap.
            detect(cropped)

        } catch (e: Exception) {

            Log.e(TAG, "Detected-face attribute detection failed", e)
            null

        } finally {

            if (
                cropped != null &&
                cropped !== photoBitmap &&
                !cropped.isRecycled
            ) {
                cropped.recycle()
            }
        }
    }


    /**
     * Runs face detection on the whole photo and goes on only when exactly one face is found; zero
     * faces or several faces give null.
     */
    fun detectFromPhoto(photoBitmap: Bitmap): FaceAttributeResult? {

        if (
            photoBitmap.width <= 0 ||
            photoBitmap.height <= 0 ||
            photoBitmap.isRecycled
        ) {
            Log.e(TAG, "Invalid photo bitmap")
            return null
        }

        var cropped: Bitmap? = null

        return try {

            // A new detector is constructed on every call instead of being held by this object.
            val detector = YuNetFaceDetector(
                context,
                0.30f
            )

            val faces = detector.detect(photoBitmap)

            if (faces.isEmpty()) {
                Log.e(TAG, "No face detected for attribute analysis")
                return null
            }

            if (faces.size > 1) {
                Log.e(TAG, "Expected one face but found ${faces.size}")
                return null
            }

            val face = faces.first()

            // Pad the face box by 15% on each side before cropping
            val padX = face.width * 0.15f
            val padY = face.height * 0.15f

            // Uses the same 15% padding and clamping as detectFromDetectedFace; change both copies
            // together so the two entry points keep producing the same crops.
            val left = (face.x - padX)
                .toInt()
                .coerceAtLeast(0)

            val top = (face.y - padY)
                .toInt()
                .coerceAtLeast(0)

            val right = (face.x + face.width + padX)
                .toInt()
                .coerceAtMost(photoBitmap.width)

            val bottom = (face.y + face.height + padY)
                .toInt()
                .coerceAtMost(photoBitmap.height)

            val cropWidth = right - left
            val cropHeight = bottom - top

            if (cropWidth <= 0 || cropHeight <= 0) {
                Log.e(TAG, "Invalid face crop")
                return null
            }

            Log.d(
                TAG,
                "Face crop: left=$left top=$top width=$cropWidth height=$cropHeight"
            )

            cropped = Bitmap.createBitmap(
                photoBitmap,
                left,
                top,
                cropWidth,
                cropHeight
            )

            Log.d(
                TAG,
                "Cropped face bitmap = ${cropped.width}x${cropped.height}"
            )

            detect(cropped)

        } catch (e: Exception) {

            Log.e(TAG, "Face crop attribute detection failed", e)
            null

        } finally {

            if (
                cropped != null &&
                cropped !== photoBitmap &&
                !cropped.isRecycled
            ) {
                cropped.recycle()
            }
        }
    }



    /**
     * Only the session is closed here, the environment is left alone, and a failure is logged
     * instead of thrown.
     */
    override fun close() {
        try {
            session.close()

            Log.d(
                TAG,
                "Face attribute model closed"
            )
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Error closing Face Attribute model",
                e
            )
        }
    }
}
