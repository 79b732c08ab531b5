/*
 * Copies a bundled asset once into a models folder under the app's files directory and returns the
 * copy's absolute path, so later calls reuse the file on disk.
 */
package com.garvalin.chatbfaceattendance.face

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use

object AssetUtils {
    /**
     * Copies an asset to the internal storage of the app and returns the absolute file path.
     * An already existing copy is reused.
     */
    fun copyAssetToInternalStorage(context: Context, assetPath: String): String {
        // Only the last path segment is kept, so assets with the same file name in different
        // folders map to the same copy.
        val fileName = assetPath.substringAfterLast("/")
        val modelsDir = File(context.filesDir, "models")
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }
        val outFile = File(modelsDir, fileName)

        // The copy is written under a temporary name and renamed once complete, so a copy cut
        // off part way never stands under the name that later calls reuse.
        if (!outFile.exists()) {
            val partFile = File(modelsDir, "$fileName.part")
            context.assets.open(assetPath).use { inputStream ->
                FileOutputStream(partFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            partFile.renameTo(outFile)
        }

        return outFile.absolutePath
    }
}
