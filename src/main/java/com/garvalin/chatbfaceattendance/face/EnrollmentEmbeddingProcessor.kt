/*
 * Turns one enrollment photo file into a packed face embedding, working on Dispatchers.Default. It
 * checks the path, loads the bitmap with FaceImageLoader, requires exactly one face from
 * YuNetFaceDetector, and asks SFaceRecognitionEngine for an embedding of that face. It packs the
 * 128 floats into 512 bytes with EmbeddingUtils. Every rejection or exception is logged and
 * returns null instead of throwing, and once a bitmap is loaded it is recycled on every exit.
 */
package com.garvalin.chatbfaceattendance.face

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object EnrollmentEmbeddingProcessor {

    private const val TAG = "EnrollmentEmbedding"

    /**
     * Callers only need a null check: a null result covers bad paths, unreadable images, wrong
     * face counts and engine failures alike.
     */
    suspend fun process(
        context: Context,
        imagePath: String
    ): EnrollmentEmbeddingResult? = withContext(Dispatchers.Default) {
        try {
            if (imagePath.isBlank()) {
                Log.e(TAG, "Image path is blank")
                return@withContext null
            }

            val imageFile = File(imagePath)

            if (!imageFile.exists()) {
                Log.e(TAG, "Image file does not exist: $imagePath")
                return@withContext null
            }

            // Directories and other non-regular files pass the exists check, so they are caught
            // here.
            if (!imageFile.isFile) {
                Log.e(TAG, "Image path is not a file: $imagePath")
                return@withContext null
            }

            Log.d(TAG, "Processing image: $imagePath")
            Log.d(TAG, "Image size = ${imageFile.length()} bytes")

            val bitmap = FaceImageLoader.loadCorrectlyOrientedBitmap(imagePath)

            if (bitmap == null) {
                Log.e(TAG, "Could not load image: $imagePath")
                return@withContext null
            }

            // This try/finally starts after the bitmap is loaded, so the early null returns inside
            // it still recycle the bitmap.
            try {
                val faceDetector = YuNetFaceDetector(context)
                val faces = faceDetector.detect(bitmap)

                if (faces.isEmpty()) {
                    Log.e(TAG, "No face detected in enrollment image")
                    return@withContext null
                }

                // Two or more faces are rejected outright rather than picking one of them.
                if (faces.size > 1) {
                    Log.e(TAG, "Expected exactly 1 face but found ${faces.size}")
                    return@withContext null
                }

                val face = faces.first()

                Log.d(TAG, "YuNet face confidence = ${face.confidence}")

                val recognitionEngine = SFaceRecognitionEngine(context)

                val embedding = recognitionEngine.generateEmbedding(bitmap, face)

                if (embedding == null) {
                    Log.e(TAG, "SFace embedding failed")
                    return@withContext null
                }

                // Expect 128 floats, stored as 512 little-endian bytes
                if (embedding.size != 128) {
                    Log.e(TAG, "Unexpected embedding size = ${embedding.size}")
                    return@withContext null
                }

                val embeddingBytes = EmbeddingUtils.toByteArray(embedding)

                // This second check runs on the packed bytes, where 128 floats times 4 bytes gives
                // 512.
                if (embeddingBytes.size != 512) {
                    Log.e(TAG, "Unexpected embedding byte size = ${embeddingBytes.size}")
                    return@withContext null
                }

                Log.d(TAG, "Embedding created successfully")
                Log.d(TAG, "Float values = ${embedding.size}")
                Log.d(TAG, "Byte size = ${embeddingBytes.size}")

                EnrollmentEmbeddingResult(
                    embedding = embeddingBytes,
                    qualityScore = face.confidence
                )

            } finally {
                // The guard avoids recycling a bitmap that is already recycled.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }

        } catch (e: Exception) {
            // Any exception from loading, detection or embedding ends here and maps to null.
            Log.e(TAG, "Enrollment embedding processing failed", e)
            null
        }
    }
}
