/*
 * Runs one camera frame through face recognition and turns the results into attendance marking and
 * on-screen status. A per-student frame count, a first-seen time and a confirmed set persist
 * across frames in maps the caller owns. Because of them, a student is marked only after staying
 * recognized for the configured delay, and dropping out of a frame resets that progress. Marking
 * is launched in the recognition scope, while the Compose state holders are updated directly
 * during the call. The processing flag is released last, after a 100 ms pause, which spaces out
 * frame handling.
 */
package com.garvalin.chatbfaceattendance.ui

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.voice.AttendanceVoiceAnnouncer
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository
import com.garvalin.chatbfaceattendance.data.repository.StudentFeeStatus
import com.garvalin.chatbfaceattendance.face.AttendanceRecognitionProcessor
import com.garvalin.chatbfaceattendance.face.RecognizedFaceResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The bitmap is consumed, because it is recycled in the finally block, so the caller must not use
 * it after this call.
 */
internal suspend fun processAttendanceFrame(
    bitmap: Bitmap,
    processor: AttendanceRecognitionProcessor,
    recognitionCounts: MutableMap<String, Int>,
    actionMessageHoldMillis: Long,
    recognitionStartedAt: MutableMap<String, Long>,
    detectionDelaySeconds: AtomicInteger,
    requiredUnknownFrames: Int,
    isProcessingFrame: AtomicBoolean,
    isProcessing: MutableState<Boolean>,
    analysisImageWidth: MutableIntState,
    analysisImageHeight: MutableIntState,
    attendanceConfirmed: MutableSet<String>,
    lastRecognizedFaces: MutableMap<String, RecognizedFaceResult>,
    recognitionScope: CoroutineScope,
    settingsManager: AttendanceSettingsManager,
    voiceAnnouncer: AttendanceVoiceAnnouncer,
    database: AppDatabase,
    feeCollectionRepository: FeeCollectionRepository,
    lastAttendanceActionAt: MutableState<Long>,
    resultName: MutableState<String?>,
    resultId: MutableState<String?>,
    resultUserType: MutableState<String?>,
    similarity: MutableState<Float?>,
    pendingFeeAlert: MutableState<StudentFeeStatus?>,
    resultType: MutableState<AttendanceResultType>,
    statusText: MutableState<String>,
    showStorageFullDialog: MutableState<Boolean>,
    detectedFaces: MutableState<List<RecognizedFaceResult>>,
    unknownFaceFrames: MutableIntState,
) {
    try {
        isProcessing.value = true
        analysisImageWidth.intValue = bitmap.width
        analysisImageHeight.intValue = bitmap.height

        val faceResults = processor.processMultipleFaces(bitmap)
        // These are the IDs recognized in this frame. Recognized results with a null studentId are
        // left out.
        val currentRecognizedIds = faceResults
            .filter { it.recognized }
            .mapNotNull { it.studentId }
            .toSet()
        // Any tracked student missing from this frame loses its start time and confirmation and
        // has its count set to 0. On return the delay restarts and attendance can be marked again.
        // The loop iterates a copy of the keys while writing to the map.
        recognitionCounts.keys
            .toList()
            .forEach { studentId ->
                if (studentId !in currentRecognizedIds) {
                    recognitionCounts[studentId] = 0
                    recognitionStartedAt.remove(studentId)
                    attendanceConfirmed.remove(studentId)
                }
            }
        faceResults.filter { it.recognized }.forEach { faceResult ->
            val studentId = faceResult.studentId ?: return@forEach
            val count = (recognitionCounts[studentId] ?: 0) + 1
            recognitionCounts[studentId] = count
            val now = System.currentTimeMillis()
            // getOrPut keeps the time of the first frame in the current unbroken run.
            val firstDetectedAt = recognitionStartedAt.getOrPut(studentId) { now }
            // The setting is clamped to 0–10 seconds. A setting of 3 gives 3000 ms, and 15 gives
            // 10000 ms.
            val requiredDelayMs = detectionDelaySeconds.get().coerceIn(0, 10) * 1000L
            lastRecognizedFaces[studentId] = faceResult
            Log.d("AttendanceStability", "student=$studentId stableFrames=$count")
            // If a student is first seen at t=1000 with a 3000 ms delay, this fires on the first
            // frame at or after t=4000. Adding the ID to the confirmed set before launching stops
            // later frames from launching a second mark.
            if (now - firstDetectedAt >= requiredDelayMs && studentId !in attendanceConfirmed) {
                attendanceConfirmed.add(studentId)
                recognitionScope.launch {
                    confirmAttendance(
                        studentId = studentId,
                        face = faceResult,
                        processor = processor,
                        settingsManager = settingsManager,
                        voiceAnnouncer = voiceAnnouncer,
                        database = database,
                        feeCollectionRepository = feeCollectionRepository,
                        lastAttendanceActionAt = lastAttendanceActionAt,
                        resultName = resultName,
                        resultId = resultId,
                        resultUserType = resultUserType,
                        similarity = similarity,
                        pendingFeeAlert = pendingFeeAlert,
                        resultType = resultType,
                        statusText = statusText,
                        showStorageFullDialog = showStorageFullDialog,
                    )
                }
            }
        }
        // Unrecognized faces overlapping a still-tracked face keep that face's identity
        val stabilizedFaces = faceResults.map { result ->
            if (result.recognized) {
                result
            } else {
                // The first overlapping entry in the map's iteration order wins. Counts of
                // students absent from this frame were just set to 0. So the count check below
                // passes only when that student is also recognized elsewhere in this same frame.
                val lastMatch = lastRecognizedFaces.values.firstOrNull { previous ->
                    facesOverlap(result, previous)
                }
                val lastMatchStudentId = lastMatch?.studentId
                if (lastMatch != null && lastMatchStudentId != null &&
                    (recognitionCounts[lastMatchStudentId] ?: 0) > 0
                ) {
                    result.copy(
                        studentId = lastMatchStudentId,
                        studentName = lastMatch.studentName,
                        similarity = lastMatch.similarity,
                        matchedPose = lastMatch.matchedPose,
                        recognized = true,
                        userType = lastMatch.userType,
                        memberCode = lastMatch.memberCode,
                    )
                } else {
                    result
                }
            }
        }
        // The face overlay is always refreshed, even while the hold below suppresses status
        // changes.
        detectedFaces.value = stabilizedFaces
        // While a recent attendance action is within actionMessageHoldMillis, the result fields
        // and status text are left as that action set them.
        if (System.currentTimeMillis() - lastAttendanceActionAt.value < actionMessageHoldMillis) {
            return
        }
        if (faceResults.isNotEmpty()) {
            // This reads the stabilized list, so relabelled faces count as recognized here.
            val recognizedFaces = detectedFaces.value.filter { it.recognized }
            val singleRecognizedFace = recognizedFaces.singleOrNull()
            if (recognizedFaces.isNotEmpty()) {
                unknownFaceFrames.intValue = 0
                resultType.value = AttendanceResultType.RECOGNIZED
                // The countdown follows only the first recognized face, even when several are
                // visible.
                val stableId = recognizedFaces.first().studentId
                val startedAt = stableId?.let { recognitionStartedAt[it] }
                val delayMs = detectionDelaySeconds.get().coerceIn(0, 10) * 1000L
                val remainingMs = max(
                    delayMs - if (startedAt == null) 0L else (System.currentTimeMillis() - startedAt),
                    0L,
                )
                // This is a ceiling division. 2001 ms remaining shows 3 s, 1 ms shows 1 s, and 0
                // switches to the processing message.
                val remainingSeconds = (remainingMs + 999L) / 1000L
                statusText.value = if (remainingSeconds > 0L) {
                    "Keep facing the camera... ${remainingSeconds}s"
                } else {
                    "Processing attendance..."
                }
            } else {
                // This counts consecutive frames that contain faces but no recognized face. A
                // recognized frame or an empty frame resets it to 0.
                unknownFaceFrames.intValue += 1
                resultType.value = AttendanceResultType.UNKNOWN
                resultName.value = null
                resultId.value = null
                resultUserType.value = null
                similarity.value = null
                statusText.value = if (unknownFaceFrames.intValue >= requiredUnknownFrames) {
                    "Face not recognized clearly.\nPlease remove your mask, glasses, or cap and look at the camera."
                } else {
                    "Recognizing face..."
                }
            }
            // The name and ID are shown only when exactly one face is recognized. With several,
            // they are cleared, but similarity still reports the highest score.
            resultName.value = singleRecognizedFace?.let { face -> face.studentName }
            resultId.value = singleRecognizedFace?.let { face ->
                face.memberCode.trim().takeIf { it.isNotBlank() } ?: face.studentId
            }
            resultUserType.value = singleRecognizedFace?.userType
            similarity.value = recognizedFaces.maxOfOrNull { it.similarity }
        } else {
            unknownFaceFrames.intValue = 0
            resultType.value = AttendanceResultType.SCANNING
            resultName.value = null
            resultId.value = null
            resultUserType.value = null
            similarity.value = null
            statusText.value = "Position your face in front of the camera"
        }
    } catch (e: CancellationException) {
        // Cancellation is no recognition failure: it passes on, after the finally block.
        throw e
    } catch (e: Exception) {
        // Any other exception from recognition or state updates ends in the ERROR state. The
        // finally block still recycles the bitmap and releases the flags.
        Log.e("AttendanceCamera", "Recognition failed", e)
        resultType.value = AttendanceResultType.ERROR
        statusText.value = "Recognition failed"
    } finally {
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
        isProcessing.value = false
        // The pause comes before the processing gate reopens. The next frame therefore starts no
        // sooner than 100 ms after this one finishes; a cancelled pause still reopens it.
        try {
            delay(100L)
        } finally {
            isProcessingFrame.set(false)
        }
    }
}
