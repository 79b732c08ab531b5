/*
 * Loads an image file as a bitmap whose longer side is at most maxSize, turned upright according
 * to its EXIF orientation. loadCorrectlyOrientedBitmap runs the whole path. It first reads only
 * the dimensions, then asks calculateInSampleSize for a power-of-two reduction and decodes at that
 * reduction. It then rotates or mirrors the result and lets resizeIfNeeded scale it to the bound.
 * Each intermediate bitmap that gets replaced is recycled, and every failure, thrown or not, ends
 * in null.
 */
package com.garvalin.chatbfaceattendance.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlin.math.max

object FaceImageLoader {

    private const val TAG = "FaceImageLoader"

    /**
     * Default max size of the loaded bitmap.
     */
    private const val DEFAULT_MAX_SIZE = 512

    /**
     * Load a bitmap safely for UI use.
     *
     * Important:
     * - The bitmap is decoded as RGB_565, downsampled and resized to fit maxSize.
     * - The EXIF orientation is applied to the returned bitmap.
     */
    fun loadCorrectlyOrientedBitmap(
        imagePath: String,
        maxSize: Int = DEFAULT_MAX_SIZE
    ): Bitmap? {
        return try {
            val imageFile = File(imagePath)

            if (!imageFile.exists() || !imageFile.isFile) {
                Log.e(TAG, "Image does not exist: $imagePath")
                return null
            }

            // First pass: read original size only.
            val boundsOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight on the options object.
            BitmapFactory.decodeFile(imagePath, boundsOptions)

            val imageWidth = boundsOptions.outWidth
            val imageHeight = boundsOptions.outHeight

            // A file that cannot be read as an image leaves these non-positive, which is the
            // failure signal here.
            if (imageWidth <= 0 || imageHeight <= 0) {
                Log.e(TAG, "Could not read image dimensions: $imagePath")
                return null
            }

            Log.d(TAG, "Original image = ${imageWidth}x$imageHeight")

            val sampleSize = calculateInSampleSize(
                width = imageWidth,
                height = imageHeight,
                maxSize = maxSize
            )

            Log.d(TAG, "Decode sample size = $sampleSize")

            // Second pass: actually decode a smaller bitmap for UI.
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                // RGB_565 uses two bytes per pixel and drops alpha, which halves memory compared
                // with ARGB_8888.
                inPreferredConfig = Bitmap.Config.RGB_565
            }

            val sourceBitmap = BitmapFactory.decodeFile(
                imagePath,
                decodeOptions
            ) ?: run {
                Log.e(TAG, "BitmapFactory failed: $imagePath")
                return null
            }

            Log.d(
                TAG,
                "Sampled bitmap = ${sourceBitmap.width}x${sourceBitmap.height}"
            )

            // Orientation is read from the file itself because decoding does not apply it, and a
            // missing tag falls back to ORIENTATION_NORMAL.
            val exif = ExifInterface(imagePath)

            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            Log.d(TAG, "EXIF orientation = $orientation")

            val matrix = Matrix()

            // Only the matrix is built here. The transpose cases combine a rotation with a
            // horizontal mirror, in the order of the post calls. Unknown values leave the matrix
            // as identity.
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> {
                    // No transformation.
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.postRotate(90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix.postRotate(180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.postRotate(270f)
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix.postScale(1f, -1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.postRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postRotate(270f)
                    matrix.postScale(-1f, 1f)
                }
                else -> {
                    Log.w(TAG, "Unknown EXIF orientation: $orientation")
                }
            }

            // Every value except normal, including unknown ones, goes through createBitmap with
            // filtering on.
            val orientedBitmap = if (
                orientation == ExifInterface.ORIENTATION_NORMAL
            ) {
                sourceBitmap
            } else {
                Bitmap.createBitmap(
                    sourceBitmap,
                    0,
                    0,
                    sourceBitmap.width,
                    sourceBitmap.height,
                    matrix,
                    true
                )
            }

            // The identity checks stop a bitmap from being recycled when the next step hands back
            // the same instance. resizeIfNeeded always does this when the bitmap already fits.
            if (orientedBitmap !== sourceBitmap) {
                sourceBitmap.recycle()
            }

            val finalBitmap = resizeIfNeeded(
                bitmap = orientedBitmap,
                maxSize = maxSize
            )

            if (finalBitmap !== orientedBitmap) {
                orientedBitmap.recycle()
            }

            Log.d(
                TAG,
                "Final UI bitmap = ${finalBitmap.width}x${finalBitmap.height}"
            )

            finalBitmap
        } catch (exception: Exception) {
            // Any exception, such as an EXIF read error, becomes null like the other failures.
            Log.e(TAG, "Failed to load correctly oriented bitmap", exception)
            null
        }
    }

    /**
     * Doubles the sample size while either side, halved once more, would still be at least
     * maxSize, so the larger decoded side stays at or above the bound and the later resize only
     * shrinks. For 4000x3000 and 512: 4000/2 and 4000/4 pass, 4000/8 is 500, so the result is 4
     * and the decode is about 1000x750.
     */
    private fun calculateInSampleSize(
        width: Int,
        height: Int,
        maxSize: Int
    ): Int {
        var sampleSize = 1

        if (width <= maxSize && height <= maxSize) {
            return sampleSize
        }

        while (
            (width / (sampleSize * 2)) >= maxSize ||
            (height / (sampleSize * 2)) >= maxSize
        ) {
            sampleSize *= 2
        }

        return sampleSize.coerceAtLeast(1)
    }

    /**
     * Scales so the longer side equals maxSize with the aspect ratio kept; for 1000x750 and 512
     * the scale is 0.512, giving 512x384.
     */
    private fun resizeIfNeeded(
        bitmap: Bitmap,
        maxSize: Int
    ): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        if (width <= maxSize && height <= maxSize) {
            return bitmap
        }

        val scale = maxSize.toFloat() / max(width, height).toFloat()
        // Truncation could yield zero for a very thin image, so each side is kept at least one
        // pixel.
        val targetWidth = (width * scale).toInt().coerceAtLeast(1)
        val targetHeight = (height * scale).toInt().coerceAtLeast(1)

        return Bitmap.createScaledBitmap(
            bitmap,
            targetWidth,
            targetHeight,
            true
        )
    }
}
