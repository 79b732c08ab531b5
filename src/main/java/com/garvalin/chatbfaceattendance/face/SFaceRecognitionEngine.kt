/*
 * Turns one detected face in a bitmap into a float embedding with OpenCV's SFace recognizer.
 * generateEmbedding packs the face box and landmarks into a one-row Mat, has the recognizer align
 * and crop the face from the BGR image, then copies the feature Mat into a FloatArray. The
 * recognizer is created on first use and cached in the instance. Any failure yields null rather
 * than an exception, and every native Mat is released on each call.
 */
package com.garvalin.chatbfaceattendance.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceRecognizerSF

class SFaceRecognitionEngine(
    private val context: Context
) {

    /**
     * Null until getRecognizer first runs; after that every call reuses this instance.
     */
    private var recognizer: FaceRecognizerSF? = null

    /**
     * Creates the recognizer lazily: the model asset is copied to internal storage to get a file
     * path, because FaceRecognizerSF.create loads the model from a path; the empty second argument
     * is the config.
     */
    private fun getRecognizer(): FaceRecognizerSF {
        val current = recognizer
        if (current != null) return current

        val modelPath = AssetUtils.copyAssetToInternalStorage(
            context,
            MODEL_PATH
        )

        Log.d(TAG, "SFace model = $modelPath")

        val created = FaceRecognizerSF.create(
            modelPath,
            ""
        )

        recognizer = created

        Log.d(TAG, "SFace recognizer created")

        return created
    }

    /**
     * Returns null if OpenCV is not ready, if alignment or feature extraction gives an empty Mat,
     * or if any step throws. The landmarks in face must be in the same pixel coordinates as
     * bitmap, because alignCrop reads them from faceInfo against this image.
     */
    fun generateEmbedding(
        bitmap: Bitmap,
        face: DetectedFace
    ): FloatArray? {

        if (!OpenCvManager.isInitialized()) {
            Log.e(TAG, "OpenCV is not initialized")
            return null
        }

        val sourceRgba = Mat()
        val sourceBgr = Mat()
        // One row of 15 values: box, five landmarks and confidence
        val faceInfo = Mat(1, 15, CvType.CV_32F)
        val alignedFace = Mat()
        val feature = Mat()

        return try {

            // bitmapToMat yields four-channel RGBA, so the alpha channel is dropped and the
            // channels are reordered to the BGR that FaceRecognizerSF expects before alignment.
            Utils.bitmapToMat(bitmap, sourceRgba)

            Imgproc.cvtColor(
                sourceRgba,
                sourceBgr,
                Imgproc.COLOR_RGBA2BGR
            )

            Log.d(
                TAG,
                "Input image = ${sourceBgr.cols()}x${sourceBgr.rows()}"
            )

            // The order must match the detector's row layout: box x, y, width and height, then the
            // right eye, left eye, nose, right mouth and left mouth points, then the score.
            faceInfo.put(
                0,
                0,
                floatArrayOf(
                    face.x,
                    face.y,
                    face.width,
                    face.height,

                    face.rightEyeX,
                    face.rightEyeY,

                    face.leftEyeX,
                    face.leftEyeY,

                    face.noseX,
                    face.noseY,

                    face.rightMouthX,
                    face.rightMouthY,

                    face.leftMouthX,
                    face.leftMouthY,

                    face.confidence
                )
            )

            val sfaceRecognizer = getRecognizer()

            sfaceRecognizer.alignCrop(
                sourceBgr,
                faceInfo,
                alignedFace
            )

            if (alignedFace.empty()) {
                Log.e(TAG, "alignCrop returned empty Mat")
                return null
            }

            Log.d(
                TAG,
                "Aligned face = ${alignedFace.cols()}x${alignedFace.rows()}"
            )

            sfaceRecognizer.feature(
                alignedFace,
                feature
            )

            if (feature.empty()) {
                Log.e(TAG, "SFace feature returned empty Mat")
                return null
            }

            Log.d(
                TAG,
                "Feature Mat rows=${feature.rows()}, " +
                        "cols=${feature.cols()}, " +
                        "channels=${feature.channels()}"
            )

            // Counts every float across all channels; for example, a 1 x 128 single-channel Mat
            // gives 128.
            val size = (feature.total() * feature.channels()).toInt()

            if (size <= 0) {
                Log.e(TAG, "Invalid feature size")
                return null
            }

            val embedding = FloatArray(size)

            feature.get(0, 0, embedding)

            Log.d(TAG, "Embedding generated successfully")
            Log.d(TAG, "Embedding length = ${embedding.size}")

            if (embedding.isNotEmpty()) {
                Log.d(
                    TAG,
                    "First values = ${embedding.take(5).joinToString()}"
                )
            }

            embedding

        } catch (exception: Exception) {

            Log.e(
                TAG,
                "SFace embedding generation failed",
                exception
            )

            null

        } finally {

            // Runs on every path, including the early returns inside try, so native memory is
            // freed on each call.
            sourceRgba.release()
            sourceBgr.release()
            faceInfo.release()
            alignedFace.release()
            feature.release()
        }
    }

    companion object {
        private const val TAG = "SFaceEngine"

        private const val MODEL_PATH = "models/face_recognition_sface_2021dec.onnx"
    }
}
