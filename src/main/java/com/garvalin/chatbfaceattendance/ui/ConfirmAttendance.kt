/*
 * Records attendance for a recognized face and then updates the Compose state the screen shows.
 * The action returned by the processor drives three things in order: an optional spoken
 * announcement, an optional cached pending-fee check for students, and the result type and status
 * text. All output goes through the passed-in MutableState holders rather than a return value. The
 * settings are read once per call, so one confirmation uses a single snapshot of the voice and fee
 * flags. Fee lookup failures are logged and never stop the status from being set.
 */
package com.garvalin.chatbfaceattendance.ui

import android.util.Log

import androidx.compose.runtime.MutableState

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.voice.AttendanceVoiceAnnouncer
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository
import com.garvalin.chatbfaceattendance.data.repository.StudentFeeStatus
import com.garvalin.chatbfaceattendance.face.AttendanceAction
import com.garvalin.chatbfaceattendance.face.AttendanceRecognitionProcessor
import com.garvalin.chatbfaceattendance.face.RecognizedFaceResult

import java.time.YearMonth

import kotlinx.coroutines.flow.first

internal suspend fun confirmAttendance(
    processor: AttendanceRecognitionProcessor,
    studentId: String,
    face: RecognizedFaceResult,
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
) {
    // A null matched pose is passed as "UNKNOWN", so the processor always receives a non-null pose
    // label.
    val action = processor.applyAttendance(
        studentId,
        face.similarity,
        face.matchedPose ?: "UNKNOWN",
    )
    // The timestamp is taken right after attendance is applied, whatever the resulting action,
    // including errors.
    lastAttendanceActionAt.value = System.currentTimeMillis()
    resultName.value = face.studentName
    // A blank or whitespace-only member code, for example "  ", falls back to the raw studentId
    // for display.
    resultId.value = face.memberCode.trim().ifBlank { face.studentId }
    resultUserType.value = face.userType
    similarity.value = face.similarity
    // first() takes only the current settings value and stops collecting.
    val settings = settingsManager.settings.first()
    if (settings.voiceEnabled) {
        // A null, empty or blank name is spoken as "User".
        val spokenName = face.studentName?.trim().orEmpty().ifBlank { "User" }
        when (action) {
            AttendanceAction.CHECKED_IN -> voiceAnnouncer.speakCheckIn(spokenName)
            AttendanceAction.CHECKED_OUT -> voiceAnnouncer.speakCheckOut(spokenName)
            AttendanceAction.ALREADY_RECORDED -> voiceAnnouncer.speakAlreadyRecorded(spokenName)
            AttendanceAction.COMPLETED -> voiceAnnouncer.speakCompleted(spokenName)
            // Storage-full and generic errors share the same spoken error message.
            AttendanceAction.STORAGE_FULL,
            AttendanceAction.ERROR,
            -> voiceAnnouncer.speakError(spokenName)
        }
    }
    // The fee check runs only for actual check-ins and check-outs, not for repeats, completions or
    // failures.
    if (settings.feeAlertEnabled && action in listOf(
            AttendanceAction.CHECKED_IN,
            AttendanceAction.CHECKED_OUT,
        )
    ) {
        try {
            val cachedStudent = database.studentDao().getStudentById(studentId)
            // A missing cached record gives a null userType, which compares as not equal, so
            // unknown users skip the fee check.
            val isStudent = cachedStudent?.userType.equals("STUDENT", ignoreCase = true)
            if (!isStudent) {
                Log.d("AttendanceFee", "Fee check skipped. userId=$studentId is not a STUDENT.")
            } else {
                val cachedFee = feeCollectionRepository.getLocalStudentPendingFee(
                    studentId,
                    YearMonth.now().toString(),
                )
                if (cachedFee != null) {
                    Log.d(
                        "AttendanceFee",
                        "Pending fee found: studentId=${cachedFee.studentId}, name=${cachedFee.studentName}, amount=${cachedFee.totalAmount}, paid=${cachedFee.paidAmount}, due=${cachedFee.dueAmount}, status=${cachedFee.status}",
                    )
                    // A record with nothing due is logged but raises no alert or voice prompt.
                    if (cachedFee.dueAmount > 0) {
                        pendingFeeAlert.value = cachedFee
                        if (settings.feeAlertVoiceEnabled) {
                            voiceAnnouncer.speakFeePending(cachedFee.dueAmount)
                        }
                    }
                } else {
                    Log.d("AttendanceFee", "No pending fee found for studentId=$studentId")
                }
            }
        } catch (error: Exception) {
            Log.w("AttendanceFee", "Could not check cached fee for userId=$studentId", error)
        }
    }
    // The on-screen result is set last, after voice and fee handling have finished.
    when (action) {
        AttendanceAction.CHECKED_IN -> {
            resultType.value = AttendanceResultType.CHECKED_IN
            statusText.value = "Checked in"
        }

        AttendanceAction.CHECKED_OUT -> {
            resultType.value = AttendanceResultType.CHECKED_OUT
            statusText.value = "Checked out"
        }

        AttendanceAction.ALREADY_RECORDED -> {
            resultType.value = AttendanceResultType.ALREADY_RECORDED
            statusText.value = "Already recorded"
        }

        AttendanceAction.COMPLETED -> {
            resultType.value = AttendanceResultType.COMPLETED
            statusText.value = "Attendance completed"
        }

        // Storage full shows as an ERROR result and also raises the storage dialog.
        AttendanceAction.STORAGE_FULL -> {
            resultType.value = AttendanceResultType.ERROR
            statusText.value = "Storage full"
            showStorageFullDialog.value = true
        }

        AttendanceAction.ERROR -> {
            resultType.value = AttendanceResultType.ERROR
            statusText.value = "Could not record attendance"
        }
    }
    Log.d("AttendanceStability", "student=$studentId confirmed, action=$action")
}
