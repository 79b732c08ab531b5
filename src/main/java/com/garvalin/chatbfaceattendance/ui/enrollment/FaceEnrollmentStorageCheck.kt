/*
 * Checks the local storage quota before taking one enrollment photo, then advances the FRONT,
 * LEFT, RIGHT pose sequence through the caller's Compose state. The pose, capture list, prompt and
 * capturing flag are read and written both here and inside the capture callbacks. A successful
 * capture replaces any earlier one for its pose, and the RIGHT capture starts processing of the
 * collected list. A full quota, a capture error or a failed check clears isCapturing and shows a
 * dialog or message.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import android.content.Context
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.storage.StorageDataManager
import com.garvalin.chatbfaceattendance.data.local.FaceEmbeddingDao
import com.garvalin.chatbfaceattendance.data.local.StudentDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

internal suspend fun checkStorageAndCapture(
    settingsManager: AttendanceSettingsManager,
    context: Context,
    capture: ImageCapture,
    studentId: String,
    storageDataManager: StorageDataManager,
    isCapturing: MutableState<Boolean>,
    showStorageFullDialog: MutableState<Boolean>,
    currentPose: MutableState<EnrollmentPose>,
    coroutineScope: CoroutineScope,
    captures: MutableState<List<EnrollmentCapture>>,
    qualityResult: MutableState<FaceQualityResult>,
    onEnrollmentComplete: () -> Unit,
    studentDao: StudentDao,
    studentName: String,
    faceEmbeddingDao: FaceEmbeddingDao
) {
    try {
        // Only the current settings snapshot is read, so changes to the limit take effect on the
        // next capture.
        val settings = settingsManager.settings.first()
        // Summing storage usage runs on the IO dispatcher to keep it off the caller's thread.
        val usage = withContext(Dispatchers.IO) { loadStorageUsage(storageDataManager) }
        // A limit of zero or less means storage is unlimited
        val limitBytes = settings.maxStorageMb * 1024L * 1024L
        // For example, maxStorageMb of 500 gives a limit of 524,288,000 bytes, and usage at or
        // above that blocks the capture.
        if (limitBytes > 0 && usage.totalBytes >= limitBytes) {
            Log.w("EnrollmentStorage", "Face registration blocked. used=${usage.totalBytes}, limit=$limitBytes")
            isCapturing.value = false
            showStorageFullDialog.value = true
            return
        }

        val pose = currentPose.value
        // The callback reads currentPose again when the photo arrives, so that value, not the pose
        // passed here, decides where the capture is filed.
        captureEnrollmentImage(
            context = context,
            imageCapture = capture,
            studentId = studentId,
            pose = pose,
            onSuccess = { path ->
                val poseNow = currentPose.value
                if (poseNow == EnrollmentPose.FRONT) {
                    // Only the front photo is also saved as the student image, in the background,
                    // so the pose change below does not wait for it.
                    coroutineScope.launch(Dispatchers.IO) {
                        saveStudentImage(path, context, studentId)
                        logGlassesTest(path, context)
                    }
                }
                // Replace any earlier capture of the same pose
                val newCaptures = captures.value.filter { it.pose != poseNow } +
                    EnrollmentCapture(pose = poseNow, imagePath = path)
                captures.value = newCaptures
                when (poseNow) {
                    EnrollmentPose.FRONT -> {
                        currentPose.value = EnrollmentPose.LEFT
                        qualityResult.value = FaceQualityResult(false, "Turn slightly left")
                        isCapturing.value = false
                    }
                    EnrollmentPose.LEFT -> {
                        currentPose.value = EnrollmentPose.RIGHT
                        qualityResult.value = FaceQualityResult(false, "Turn slightly right")
                        isCapturing.value = false
                    }
                    EnrollmentPose.RIGHT -> {
                        // Unlike the earlier poses, the RIGHT pose leaves isCapturing true and
                        // hands it, with the prompt, to saveFaceEnrollment.
                        isCapturing.value = true
                        qualityResult.value = FaceQualityResult(false, "Processing face registration...")
                        coroutineScope.launch {
                            // The list built above is passed in, which already holds the RIGHT
                            // capture even if captures.value changes later.
                            saveFaceEnrollment(
                                updatedCaptures = newCaptures,
                                context = context,
                                studentId = studentId,
                                onEnrollmentComplete = onEnrollmentComplete,
                                qualityResult = qualityResult,
                                isCapturing = isCapturing,
                                studentDao = studentDao,
                                studentName = studentName,
                                faceEmbeddingDao = faceEmbeddingDao
                            )
                        }
                    }
                }
            },
            onError = { _ ->
                isCapturing.value = false
                qualityResult.value = FaceQualityResult(false, "Capture failed. Try again.")
            }
        )
    } catch (exception: Exception) {
        // Failures while reading settings, measuring usage or starting the capture all end here.
        Log.e("EnrollmentStorage", "Could not check local storage", exception)
        qualityResult.value = FaceQualityResult(false, "Could not check local storage. Please try again.")
        isCapturing.value = false
    }
}
