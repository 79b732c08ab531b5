/*
 * Stand-in for Utils of OpenCV's Android SDK (org.opencv:opencv AAR), whose bitmapToMat is an
 * Android-only native. This one copies the pixels through Bitmap.getPixels on the JVM and gives
 * the same result: an RGBA CV_8UC4 Mat of the bitmap's size, whatever the bitmap's config.
 */
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val width = bmp.width
        val height = bmp.height
        val argb = IntArray(width * height)
        bmp.getPixels(argb, 0, width, 0, 0, width, height)
        val rgba = ByteArray(argb.size * 4)
        argb.forEachIndexed { i, pixel ->
            rgba[4 * i] = (pixel shr 16).toByte()
            rgba[4 * i + 1] = (pixel shr 8).toByte()
            rgba[4 * i + 2] = pixel.toByte()
            rgba[4 * i + 3] = (pixel ushr 24).toByte()
        }
        mat.create(height, width, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }
}
