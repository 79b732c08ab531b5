/*
 * Finds faces in a bitmap with OpenCV's YuNet detector and returns their boxes and five landmark
 * points in the bitmap's own pixel coordinates. detect converts the bitmap to BGR and shrinks it
 * so its longer side is at most MAX_DETECTION_SIZE. It then runs a detector that is created once
 * and reused, with its input size reset on each call, and scales every row back up. The
 * coordinates match what SFaceRecognitionEngine.generateEmbedding expects for the same bitmap.
 * Calls on one instance share the cached detector.
 */
package com.garvalin.chatbfaceattendance.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceDetectorYN

/**
 * scoreThreshold is used twice: it is passed to the detector at creation and rechecked against
 * each row's score in detect.
 */
class YuNetFaceDetector(
    private val context: Context,
    private val scoreThreshold: Float = DEFAULT_SCORE_THRESHOLD
) {

    /**
     * Created on the first detect and reused afterwards, so one instance serves every image size.
     */
    private var detector: FaceDetectorYN? = null

    /**
     * YuNet requires its input size to match the image it runs on, so the cached detector is
     * resized on every call rather than rebuilt.
     */
    private fun getDetector(
        width: Int,
        height: Int
    ): FaceDetectorYN {

        val inputSize = Size(
            width.toDouble(),
            height.toDouble()
        )

        val current = detector

        if (current != null) {
            current.setInputSize(inputSize)
            return current
        }

        val modelPath = AssetUtils.copyAssetToInternalStorage(
            context,
            MODEL_PATH
        )

        Log.d(TAG, "YuNet model: $modelPath")
        Log.d(TAG, "Score threshold = $scoreThreshold")

        // TOP_K caps how many candidate boxes are kept before non-maximum suppression, and
        // NMS_THRESHOLD controls how much overlap that suppression allows; scoreThreshold stays
        // fixed for the life of this detector.
        val created = FaceDetectorYN.create(
            modelPath,
            "",
            inputSize,
            scoreThreshold,
            NMS_THRESHOLD,
            TOP_K
        )

        detector = created

        return created
    }

    /**
     * Detect faces in the full source Bitmap.
     *
     * Internal flow:
     *
     * Bitmap RGBA
     * → BGR Mat
     * → resize down for speed
     * → YuNet
     * → map coordinates back to original Bitmap size
     */
    fun detect(bitmap: Bitmap): List<DetectedFace> {

        if (!OpenCvManager.isInitialized()) {
            Log.e(TAG, "OpenCV is not initialized")
            return emptyList()
        }

        // Zero-sized or recycled bitmaps give an empty list without reaching OpenCV.
        if (
            bitmap.width <= 0 ||
            bitmap.height <= 0 ||
            bitmap.isRecycled
        ) {
            Log.e(TAG, "Invalid bitmap")
            return emptyList()
        }

        val originalWidth = bitmap.width
        val originalHeight = bitmap.height

        Log.d(
            TAG,
            "Original bitmap = ${originalWidth}x${originalHeight}"
        )

        val maxSize = maxOf(
            originalWidth,
            originalHeight
        )

        // For example, a 1920x1080 bitmap has maxSize 1920 > 1280, so the scale is 1280/1920 ≈
        // 0.667 and the detection size becomes 1280x720; a 1000x800 bitmap keeps scale 1.
        val detectionScale =
            if (maxSize > MAX_DETECTION_SIZE) {
                MAX_DETECTION_SIZE.toFloat() / maxSize.toFloat()
            } else {
                1f
            }

        // Truncation can give 0 for a very thin image (a 3000x1 bitmap gives 1 * 0.4267 → 0), so
        // each side is kept at least 1.
        val detectionWidth =
            (originalWidth * detectionScale)
                .toInt()
                .coerceAtLeast(1)

        val detectionHeight =
            (originalHeight * detectionScale)
                .toInt()
                .coerceAtLeast(1)

        Log.d(
            TAG,
            "Detection size = ${detectionWidth}x${detectionHeight}"
        )

        val sourceMat = Mat()
        val sourceBgrMat = Mat()
        val resizedBgrMat = Mat()
        val faceMat = Mat()

        return try {

            Utils.bitmapToMat(bitmap, sourceMat)

            // bitmapToMat gives RGBA, so the alpha channel is dropped and the channels are
            // reordered to BGR before detection.
            Imgproc.cvtColor(
                sourceMat,
                sourceBgrMat,
                Imgproc.COLOR_RGBA2BGR
            )

            if (detectionScale < 1f) {

                Imgproc.resize(
                    sourceBgrMat,
                    resizedBgrMat,
                    Size(
                        detectionWidth.toDouble(),
                        detectionHeight.toDouble()
                    ),
                    0.0,
                    0.0,
                    Imgproc.INTER_LINEAR
                )

            } else {

                // Copying means the code below works on resizedBgrMat whichever branch ran.
                sourceBgrMat.copyTo(resizedBgrMat)
            }

            Log.d(
                TAG,
                "YuNet input Mat = " +
                        "${resizedBgrMat.cols()}x${resizedBgrMat.rows()}"
            )

            // The detector's input size is taken from the Mat itself, so it always matches the
            // image passed to detect.
            getDetector(
                width = resizedBgrMat.cols(),
                height = resizedBgrMat.rows()
            ).detect(
                resizedBgrMat,
                faceMat
            )

            // An empty result Mat means no face passed the threshold; the finally block still
            // releases the Mats.
            if (faceMat.empty()) {

                Log.d(
                    TAG,
                    "No face detected " +
                            "(threshold=$scoreThreshold)"
                )

                return emptyList()
            }

            Log.d(
                TAG,
                "YuNet result rows = ${faceMat.rows()}, " +
                        "cols = ${faceMat.cols()}"
            )

            // This is the inverse of detectionScale. In the 1920x1080 case it is 1.5, so a box at
            // x=100 in the 1280x720 image maps to x=150 in the bitmap.
            val coordinateScale =
                if (detectionScale > 0f) {
                    1f / detectionScale
                } else {
                    1f
                }

            val results =
                mutableListOf<DetectedFace>()

            // Each row is one face, and its columns are read into a float array as wide as the
            // row.
            repeat(faceMat.rows()) { index ->

                val values =
                    FloatArray(faceMat.cols())

                faceMat.get(
                    index,
                    0,
                    values
                )

                // Rows with fewer than 15 floats lack the landmarks or the score and are skipped
                // with a warning; return@repeat moves on to the next row, not out of detect.
                if (values.size < FACE_INFO_SIZE) {

                    Log.w(
                        TAG,
                        "Unexpected YuNet result size = " +
                                "${values.size}"
                    )

                    return@repeat
                }

                // Column 14 holds the face score, after the four box values and ten landmark
                // coordinates.
                val detectionConfidence =
                    values[14]

                // Rechecks the threshold for each row and drops any face that scores below it.
                if (detectionConfidence < scoreThreshold) {
                    return@repeat
                }

                // Every coordinate, landmarks included, is multiplied by coordinateScale so it
                // matches the original bitmap; the score is kept unscaled.
                results.add(
                    DetectedFace(

                        x =
                            values[0] * coordinateScale,

                        y =
                            values[1] * coordinateScale,

                        width =
                            values[2] * coordinateScale,

                        height =
                            values[3] * coordinateScale,

                        rightEyeX =
                            values[4] * coordinateScale,

                        rightEyeY =
                            values[5] * coordinateScale,

                        leftEyeX =
                            values[6] * coordinateScale,

                        leftEyeY =
                            values[7] * coordinateScale,

                        noseX =
                            values[8] * coordinateScale,

                        noseY =
                            values[9] * coordinateScale,

                        rightMouthX =
                            values[10] * coordinateScale,

                        rightMouthY =
                            values[11] * coordinateScale,

                        leftMouthX =
                            values[12] * coordinateScale,

                        leftMouthY =
                            values[13] * coordinateScale,

                        confidence =
                            detectionConfidence
                    )
                )
            }

            Log.d(
                TAG,
                "Faces detected = ${results.size}"
            )

            results.forEachIndexed { index, face ->

                Log.d(
                    TAG,
                    "Face ${index + 1}: " +
                            "confidence=${face.confidence}, " +
                            "x=${face.x}, " +
                            "y=${face.y}, " +
                            "w=${face.width}, " +
                            "h=${face.height}"
                )
            }

            results

        } catch (exception: Exception) {

            Log.e(
                TAG,
                "YuNet detection failed",
                exception
            )

            emptyList()

        } finally {

            // Runs on every return path, including the early return when no face is found.
            sourceMat.release()
            sourceBgrMat.release()
            resizedBgrMat.release()
            faceMat.release()
        }
    }

    companion object {

        private const val TAG =
            "YuNetFaceDetector"

        private const val MODEL_PATH =
            "models/face_detection_yunet_2026may.onnx"

        /**
         * Used when the constructor gets no threshold; it has the same value as
         * ENROLLMENT_SCORE_THRESHOLD.
         */
        const val DEFAULT_SCORE_THRESHOLD =
            0.5f

        /**
         * Score threshold used for enrollment.
         */
        const val ENROLLMENT_SCORE_THRESHOLD =
            0.5f

        private const val NMS_THRESHOLD =
            0.30f

        private const val TOP_K =
            5000

        /**
         * The row width YuNet produces: four box values, ten landmark coordinates and one score.
         */
        private const val FACE_INFO_SIZE =
            15

        /**
         * Limit the largest side before YuNet.
         *
         * Lower value:
         * faster but distant smaller faces may be missed.
         *
         * Higher value:
         * better for distant faces but slower.
         */
        private const val MAX_DETECTION_SIZE =
            1280
    }
}
