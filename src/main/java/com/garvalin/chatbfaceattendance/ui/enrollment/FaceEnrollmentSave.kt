/*
 * Turns three posed enrollment captures into face embeddings and saves them for one student,
 * reporting through the two Compose states the caller passes in. qualityResult carries the
 * messages shown to the user, and every exit path, success or failure, sets isCapturing back to
 * false. The steps run in a fixed order: pick the front, left and right captures, check their
 * image files on disk, embed each pose one at a time, then write all three on the IO dispatcher.
 * onEnrollmentComplete fires only after a full save.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.garvalin.chatbfaceattendance.data.local.FaceEmbeddingDao
import com.garvalin.chatbfaceattendance.data.local.StudentDao
import com.garvalin.chatbfaceattendance.face.EnrollmentEmbeddingProcessor

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Must be called from a coroutine. Embedding runs on the caller's dispatcher, and only the
 * database write is moved to IO.
 */
internal suspend fun saveFaceEnrollment(
    updatedCaptures: List<EnrollmentCapture>,
    context: Context,
    studentId: String,
    studentName: String,
    studentDao: StudentDao,
    faceEmbeddingDao: FaceEmbeddingDao,
    isCapturing: MutableState<Boolean>,
    qualityResult: MutableState<FaceQualityResult>,
    onEnrollmentComplete: () -> Unit
) {
    try {
        // If the list holds more than one capture for a pose, the first in list order is used.
        val front = updatedCaptures.firstOrNull { it.pose == EnrollmentPose.FRONT }
        val left = updatedCaptures.firstOrNull { it.pose == EnrollmentPose.LEFT }
        val right = updatedCaptures.firstOrNull { it.pose == EnrollmentPose.RIGHT }

        // All three poses are required; if any is missing, the function stops before checking
        // files or computing embeddings.
        if (front == null || left == null || right == null) {
            qualityResult.value = FaceQualityResult(
                valid = false,
                message = "Missing face photos. Please register again."
            )
            isCapturing.value = false
            return
        }

        val capturedImages = listOf(front, left, right)
        val missingImage = capturedImages.firstOrNull { capture ->
            val file = File(capture.imagePath)
            // A zero-length file counts as missing, so an empty image is rejected here rather than
            // reaching the embedding step.
            !file.exists() || !file.isFile || file.length() <= 0L
        }

        if (missingImage != null) {
            Log.e("EnrollmentSave", "Captured image missing before processing: ${missingImage.imagePath}")
            qualityResult.value = FaceQualityResult(
                valid = false,
                message = "A captured photo is missing. Please capture again."
            )
            isCapturing.value = false
            return
        }

        // Progress messages use valid = false, so the UI shows them without treating the
        // enrollment as passed.
        qualityResult.value = FaceQualityResult(
            valid = false,
            message = "Processing front face..."
        )

        // A null result means this image gave no embedding. The poses run one after another, so a
        // front failure skips left and right entirely.
        val frontEmbedding = EnrollmentEmbeddingProcessor.process(
            context = context,
            imagePath = front.imagePath
        )

        if (frontEmbedding == null) {
            qualityResult.value = FaceQualityResult(
                valid = false,
                message = "Front face processing failed. Please try again."
            )
            isCapturing.value = false
            return
        }

        qualityResult.value = FaceQualityResult(
            valid = false,
            message = "Processing left face..."
        )

        val leftEmbedding = EnrollmentEmbeddingProcessor.process(
            context = context,
            imagePath = left.imagePath
        )

        if (leftEmbedding == null) {
            qualityResult.value = FaceQualityResult(
                valid = false,
                message = "Left face processing failed. Please register again."
            )
            isCapturing.value = false
            return
        }

        qualityResult.value = FaceQualityResult(
            valid = false,
            message = "Processing right face..."
        )

        val rightEmbedding = EnrollmentEmbeddingProcessor.process(
            context = context,
            imagePath = right.imagePath
        )

        if (rightEmbedding == null) {
            qualityResult.value = FaceQualityResult(
                valid = false,
                message = "Right face processing failed. Please register again."
            )
            isCapturing.value = false
            return
        }

        Log.d("EnrollmentSave", "All 3 embeddings generated successfully")

        // Saving starts only after all three embeddings exist, so a failed pose never reaches the
        // database from this function.
        withContext(Dispatchers.IO) {
            saveEnrollment(
                studentDao = studentDao,
                studentId = studentId,
                studentName = studentName,
                frontCapture = front,
                frontResult = frontEmbedding,
                leftCapture = left,
                leftResult = leftEmbedding,
                rightCapture = right,
                rightResult = rightEmbedding,
                faceEmbeddingDao = faceEmbeddingDao,
                context = context
            )
        }

        Log.d("EnrollmentSave", "Face registration completed for $studentId")

        qualityResult.value = FaceQualityResult(
            valid = true,
            message = "✓ Face registration completed"
        )
        isCapturing.value = false
        onEnrollmentComplete()
    } catch (e: Exception) {
        // An exception from the checks, the embedding or the save ends here with a generic
        // message, and isCapturing is cleared.
        Log.e("EnrollmentSave", "Face registration failed", e)
        qualityResult.value = FaceQualityResult(
            valid = false,
            message = "Face registration failed. Please try again."
        )
        isCapturing.value = false
    }
}
