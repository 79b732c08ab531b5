/*
 * Turns a camera bitmap into face recognitions and, when asked, into attendance rows in the local
 * database. Each frame is passed to the YuNet detector, then the SFace engine for a 128-value
 * embedding per face, then FaceMatcher, which compares that embedding against stored data, and
 * finally the student table to resolve the match. processMultipleFaces only reports what it sees;
 * process handles a single face and also calls applyAttendance, which checks settings, storage and
 * earlier rows before writing and requesting a sync. recordAttendance narrows applyAttendance to a
 * success flag.
 */
package com.garvalin.chatbfaceattendance.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceType
import com.garvalin.chatbfaceattendance.core.storage.StorageDataManager
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import com.garvalin.chatbfaceattendance.sync.AttendanceSyncScheduler
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * End-to-end real attendance inference for SFace attendance mode.
 *
 * Flow:
 * YuNet detection -> SFace 128-D embedding -> FaceMatcher -> optional Room attendance record.
 */
class AttendanceRecognitionProcessor(
    private val context: Context,
    private val database: AppDatabase
) {

    /**
     * Built once per processor and reused for every frame; candidate faces scoring below
     * DETECTION_THRESHOLD (0.55) are dropped by the detector itself.
     */
    private val yuNetDetector = YuNetFaceDetector(
        context = context,
        scoreThreshold = DETECTION_THRESHOLD
    )

    private val sFaceEngine = SFaceRecognitionEngine(context)
    /**
     * Used only by processMultipleFaces; its glasses and mask scores go into each result but never
     * affect matching.
     */
    private val faceAttributeDetector = FaceAttributeDetector(context)

    /**
     * Shares the processor's database, so matches are made only against faces already stored
     * there.
     */
    private val faceMatcher = FaceMatcher(database)
    /**
     * Uses the application context so the managers do not hold on to an Activity passed in as
     * context.
     */
    private val settingsManager = AttendanceSettingsManager(context.applicationContext)
    private val storageDataManager = StorageDataManager(context.applicationContext, database)

    /**
     * Detect multiple faces in a single frame and recognize each one.
     */
    suspend fun processMultipleFaces(bitmap: Bitmap): List<RecognizedFaceResult> {
        // Any exception in detection, embedding or lookup discards the whole frame and yields an
        // empty list, even if earlier faces were already recognized.
        return try {
            // Model inference runs on the Default dispatcher, and database reads run on IO, so the
            // caller may invoke this from the main thread.
            val detectedFaces = withContext(Dispatchers.Default) {
                yuNetDetector.detect(bitmap)
            }

            // This return leaves the whole function, so an empty frame skips the loop and yields
            // an empty list.
            if (detectedFaces.isEmpty()) {
                return emptyList()
            }

            Log.d(TAG, "Multi-face detection: ${detectedFaces.size} faces")

            val recognizedFaces = mutableListOf<RecognizedFaceResult>()

            // Faces are handled one after another in detector order, so the output list has one
            // entry per detected face in that same order, recognized or not.
            for (face in detectedFaces) {
                val faceAttributes = withContext(Dispatchers.Default) {
                    faceAttributeDetector.detectFromDetectedFace(bitmap, face)
                }

                // A null attribute result is allowed: every field below falls back to false or
                // 0.0, so a face with no attributes reports no glasses and no mask.
                if (faceAttributes != null) {
                    Log.d(
                        TAG,
                        "Face attributes: glasses=${faceAttributes.hasGlasses}, eyeglasses=${faceAttributes.eyeglasses}, sunglasses=${faceAttributes.sunglasses}, mask=${faceAttributes.mask}"
                    )
                }

                val embedding = withContext(Dispatchers.Default) {
                    sFaceEngine.generateEmbedding(bitmap, face)
                }

                // An embedding that is missing or not exactly 128 values cannot be matched, so the
                // face is reported as unrecognized with similarity 0.0 instead of failing the
                // frame.
                if (embedding == null || embedding.size != 128) {
                    recognizedFaces += RecognizedFaceResult(
                        x = face.x,
                        y = face.y,
                        width = face.width,
                        height = face.height,
                        studentId = null,
                        studentName = null,
                        similarity = 0.0f,
                        matchedPose = null,
                        recognized = false,
                        hasGlasses = faceAttributes?.hasGlasses ?: false,
                        hasMask = (faceAttributes?.mask ?: 0.0f) >= 0.5f,
                        eyeglassesProbability = faceAttributes?.eyeglasses ?: 0.0f,
                        sunglassesProbability = faceAttributes?.sunglasses ?: 0.0f,
                        maskProbability = faceAttributes?.mask ?: 0.0f
                    )
                    continue
                }

                val matchResult = withContext(Dispatchers.Default) {
                    faceMatcher.findBestMatch(embedding)
                }

                // A weak match is still reported with its score and pose so callers can show how
                // close it was; for example, 0.60 is below MIN_SIMILARITY (0.65) and is marked
                // unrecognized.
                if (matchResult == null || matchResult.similarity < MIN_SIMILARITY) {
                    recognizedFaces += RecognizedFaceResult(
                        x = face.x,
                        y = face.y,
                        width = face.width,
                        height = face.height,
                        studentId = null,
                        studentName = null,
                        similarity = matchResult?.similarity ?: 0.0f,
                        matchedPose = matchResult?.matchedPose,
                        recognized = false,
                        hasGlasses = faceAttributes?.hasGlasses ?: false,
                        hasMask = (faceAttributes?.mask ?: 0.0f) >= 0.5f,
                        eyeglassesProbability = faceAttributes?.eyeglasses ?: 0.0f,
                        sunglassesProbability = faceAttributes?.sunglasses ?: 0.0f,
                        maskProbability = faceAttributes?.mask ?: 0.0f
                    )
                    continue
                }

                // The match holds only an id, so the name, user type and member code come from
                // this lookup.
                val student = withContext(Dispatchers.IO) {
                    database.studentDao().getStudentById(matchResult.studentId)
                }

                // A match whose student row no longer exists is treated as unrecognized, but the
                // similarity and pose are kept.
                if (student == null) {
                    recognizedFaces += RecognizedFaceResult(
                        x = face.x,
                        y = face.y,
                        width = face.width,
                        height = face.height,
                        studentId = null,
                        studentName = null,
                        similarity = matchResult.similarity,
                        matchedPose = matchResult.matchedPose,
                        recognized = false,
                        hasGlasses = faceAttributes?.hasGlasses ?: false,
                        hasMask = (faceAttributes?.mask ?: 0.0f) >= 0.5f,
                        eyeglassesProbability = faceAttributes?.eyeglasses ?: 0.0f,
                        sunglassesProbability = faceAttributes?.sunglasses ?: 0.0f,
                        maskProbability = faceAttributes?.mask ?: 0.0f
                    )
                    continue
                }

                // Only this branch sets recognized and the identity fields; nothing is written
                // to attendance here, so callers must call recordAttendance or applyAttendance for
                // each recognized studentId.
                recognizedFaces += RecognizedFaceResult(
                    x = face.x,
                    y = face.y,
                    width = face.width,
                    height = face.height,
                    studentId = student.studentId,
                    studentName = student.name,
                    similarity = matchResult.similarity,
                    matchedPose = matchResult.matchedPose,
                    recognized = true,
                    userType = student.userType,
                    memberCode = student.memberCode,
                    hasGlasses = faceAttributes?.hasGlasses ?: false,
                    hasMask = (faceAttributes?.mask ?: 0.0f) >= 0.5f,
                    eyeglassesProbability = faceAttributes?.eyeglasses ?: 0.0f,
                    sunglassesProbability = faceAttributes?.sunglasses ?: 0.0f,
                    maskProbability = faceAttributes?.mask ?: 0.0f
                )

                Log.d(
                    TAG,
                    "Multi-face recognized: ${student.name} (${student.studentId}) similarity=${matchResult.similarity}"
                )
            }

            recognizedFaces
        } catch (e: Exception) {
            Log.e(TAG, "Multi-face recognition failed", e)
            emptyList()
        }
    }

    /**
     * Applies attendance logic using the configured attendance mode and delay.
     */
    suspend fun applyAttendance(
        studentId: String,
        similarity: Float,
        matchedPose: String?
    ): AttendanceAction {
        try {
            // Fails early with ERROR when the id has no student row, before settings or storage
            // are read.
            val student = database.studentDao().getStudentById(studentId)
                ?: return AttendanceAction.ERROR

            // Takes only the current settings value from the flow, so settings changed later apply
            // on the next call.
            val settings = settingsManager.settings.first()
            val storageUsage = storageDataManager.calculateStorageUsage()
            // Converts megabytes to bytes as a Long; for example, 500 MB becomes 524,288,000
            // bytes.
            val storageLimit = settings.maxStorageMb * 1024L * 1024L

            // A limit of zero or less turns the storage check off; otherwise usage equal to or
            // above the limit blocks any new write.
            if (storageLimit > 0 && storageUsage.totalBytes >= storageLimit) {
                Log.w(
                    TAG,
                    "Attendance blocked because local storage limit was reached. used=${storageUsage.totalBytes}, limit=$storageLimit"
                )
                return AttendanceAction.STORAGE_FULL
            }

            val attendanceDao = database.attendanceDao()
            // The same timestamp is used for checkInAt, recordedAt and any check-out,
            // so all fields written in one call agree.
            val nowMillis = System.currentTimeMillis()
            // LocalDate.toString gives an ISO date in the device's default time zone, so a day's
            // rows are grouped by local calendar date.
            val today = LocalDate.now().toString()

            // Only the latest row for today is considered; rows from earlier dates never block a
            // new check-in.
            val todayAttendance = attendanceDao.findLatestAttendance(
                studentId = studentId,
                date = today
            )

            /**
             * Check-in only mode.
             *
             * If the user already has today's attendance, ignore repeat detections.
             */
            if (settings.attendanceType == AttendanceType.CHECK_IN_ONLY) {
                if (todayAttendance != null) {
                    Log.d(TAG, "Check-in only: attendance already exists for $studentId")
                    return AttendanceAction.ALREADY_RECORDED
                }

                val attendance = AttendanceEntity(
                    studentId = student.studentId,
                    studentName = student.name,
                    userType = student.userType,
                    userId = student.studentId,
                    userName = student.name,
                    attendanceDate = today,
                    checkInAt = nowMillis,
                    checkOutAt = null,
                    attendanceAction = "CHECK_IN",
                    similarity = similarity,
                    matchedPose = matchedPose ?: "UNKNOWN",
                    synced = false,
                    recordedAt = nowMillis
                )

                // A non-positive row id is treated as a failed insert, and no sync is requested
                // for it.
                val rowId = attendanceDao.insertAttendance(attendance)

                return if (rowId > 0) {
                    Log.d(TAG, "CHECK IN ONLY: $studentId")

                    // A sync is requested only after a successful write, so unsynced rows always
                    // come before the request that uploads them.
                    AttendanceSyncScheduler.requestSync(
                        context.applicationContext
                    )

                    AttendanceAction.CHECKED_IN
                } else {
                    AttendanceAction.ERROR
                }
            }

            /**
             * Check-in/check-out mode.
             */
            if (todayAttendance == null) {
                val attendance = AttendanceEntity(
                    studentId = student.studentId,
                    studentName = student.name,
                    userType = student.userType,
                    userId = student.studentId,
                    userName = student.name,
                    attendanceDate = today,
                    checkInAt = nowMillis,
                    checkOutAt = null,
                    attendanceAction = "CHECK_IN",
                    similarity = similarity,
                    matchedPose = matchedPose ?: "UNKNOWN",
                    synced = false,
                    recordedAt = nowMillis
                )

                val rowId = attendanceDao.insertAttendance(attendance)

                return if (rowId > 0) {
                    Log.d(TAG, "AUTOMATIC CHECK IN: $studentId")

                    AttendanceSyncScheduler.requestSync(
                        context.applicationContext
                    )

                    AttendanceAction.CHECKED_IN
                } else {
                    AttendanceAction.ERROR
                }
            }

            // The delay counts from the most recent event in the row, so after a check-out the
            // next session waits again from the check-out time.
            val lastMeaningfulTime = todayAttendance.checkOutAt ?: todayAttendance.checkInAt

            // A negative delay setting is clamped to 0, so repeats are never held back; for
            // example, 5 minutes becomes 300,000 ms.
            val requiredDelayMillis =
                settings.delayMinutes.toLong().coerceAtLeast(0L) * 60_000L

            val elapsed = nowMillis - lastMeaningfulTime

            Log.d(
                TAG,
                "Attendance delay: student=$studentId, delay=${settings.delayMinutes}min, elapsed=${elapsed / 1000L}s"
            )

            // For example, with a 300,000 ms delay and 120,000 ms elapsed, 180 s remain and the
            // sighting is ignored as ALREADY_RECORDED.
            if (elapsed < requiredDelayMillis) {
                val remainingSeconds =
                    (requiredDelayMillis - elapsed) / 1000L

                Log.d(
                    TAG,
                    "Attendance ignored. Remaining delay = ${remainingSeconds}s"
                )

                return AttendanceAction.ALREADY_RECORDED
            }

            /**
             * If check-out does not exist yet, create it.
             */
            if (todayAttendance.checkOutAt == null) {
                // Updates the existing row in place by id instead of inserting, so one row holds
                // both the check-in and check-out of a session.
                val updated = attendanceDao.updateCheckOut(
                    attendanceId = todayAttendance.id,
                    checkOutAt = nowMillis
                )

                // Zero rows updated means the row was not found for this id, which is reported as
                // ERROR.
                if (updated > 0) {
                    Log.d(TAG, "AUTOMATIC CHECK OUT: $studentId")

                    AttendanceSyncScheduler.requestSync(
                        context.applicationContext
                    )

                    Log.d(TAG, "Cloud sync requested after CHECK OUT")

                    return AttendanceAction.CHECKED_OUT
                }

                Log.w(TAG, "Could not update checkout for $studentId")
                return AttendanceAction.ERROR
            }

            /**
             * Both check-in and check-out exist.
             * Create a new attendance session.
             */
            val newAttendance = AttendanceEntity(
                studentId = student.studentId,
                studentName = student.name,
                userType = student.userType,
                userId = student.studentId,
                userName = student.name,
                attendanceDate = today,
                checkInAt = nowMillis,
                checkOutAt = null,
                attendanceAction = "CHECK_IN",
                similarity = similarity,
                matchedPose = matchedPose ?: "UNKNOWN",
                synced = false,
                recordedAt = nowMillis
            )

            // A third sighting after the delay opens a new CHECK_IN row for the same date, so one
            // person can have several sessions per day.
            val rowId = attendanceDao.insertAttendance(newAttendance)

            return if (rowId > 0) {
                Log.d(TAG, "AUTOMATIC NEW CHECK IN: $studentId")

                AttendanceSyncScheduler.requestSync(
                    context.applicationContext
                )

                AttendanceAction.CHECKED_IN
            } else {
                Log.w(
                    TAG,
                    "Could not create new attendance session for $studentId"
                )
                AttendanceAction.ERROR
            }
        } catch (e: Exception) {
            Log.e(TAG, "applyAttendance failed for $studentId", e)
            return AttendanceAction.ERROR
        }
    }

    /**
     * Returns true only when a row was actually inserted or updated; every other outcome,
     * including repeats, a full store and errors, returns false.
     */
    suspend fun recordAttendance(
        studentId: String,
        similarity: Float,
        matchedPose: String?
    ): Boolean {
        return when (
            applyAttendance(
                studentId = studentId,
                similarity = similarity,
                matchedPose = matchedPose
            )
        ) {
            AttendanceAction.CHECKED_IN,
            AttendanceAction.CHECKED_OUT -> true

            AttendanceAction.ALREADY_RECORDED,
            AttendanceAction.COMPLETED,
            AttendanceAction.STORAGE_FULL,
            AttendanceAction.ERROR -> false
        }
    }

    /**
     * Single-face flow: unlike processMultipleFaces, it refuses frames with zero or several faces
     * and records attendance for a confirmed match in the same call.
     */
    suspend fun process(bitmap: Bitmap): AttendanceRecognitionResult {
        return try {
            val detectedFaces = withContext(Dispatchers.Default) {
                yuNetDetector.detect(bitmap)
            }

            if (detectedFaces.isEmpty()) {
                return AttendanceRecognitionResult.NoFace
            }

            // Frames with more than one face are rejected outright, so attendance is never written
            // when it is unclear who is in front of the camera.
            if (detectedFaces.size > 1) {
                return AttendanceRecognitionResult.MultipleFaces
            }

            val face = detectedFaces.first()

            val embedding = withContext(Dispatchers.Default) {
                sFaceEngine.generateEmbedding(bitmap, face)
            }

            // Missing and wrongly sized embeddings are reported as two distinct errors so the
            // caller can tell them apart.
            if (embedding == null) {
                return AttendanceRecognitionResult.Error(
                    "Could not generate face embedding"
                )
            }

            if (embedding.size != 128) {
                return AttendanceRecognitionResult.Error(
                    "Invalid embedding size"
                )
            }

            val bestMatch = withContext(Dispatchers.Default) {
                faceMatcher.findBestMatch(embedding)
            }

            // No match at all is reported as an unknown face with similarity 0, the same shape as
            // a match below the threshold.
            if (bestMatch == null) {
                return AttendanceRecognitionResult.UnknownFace(
                    similarity = 0f
                )
            }

            if (bestMatch.similarity < MIN_SIMILARITY) {
                return AttendanceRecognitionResult.UnknownFace(
                    similarity = bestMatch.similarity
                )
            }

            // The elvis return leaves process early with an error when the matched id has no
            // student row.
            val student = withContext(Dispatchers.IO) {
                database.studentDao().getStudentById(bestMatch.studentId)
            } ?: return AttendanceRecognitionResult.Error(
                "Matched user not found in database"
            )

            // The when works as an expression over every AttendanceAction, so each outcome maps to
            // exactly one result type.
            when (
                applyAttendance(
                    studentId = student.studentId,
                    similarity = bestMatch.similarity,
                    matchedPose = bestMatch.matchedPose
                )
            ) {
                AttendanceAction.CHECKED_IN ->
                    AttendanceRecognitionResult.CheckedIn(
                        studentId = student.studentId,
                        studentName = student.name,
                        similarity = bestMatch.similarity,
                        matchedPose = bestMatch.matchedPose
                    )

                AttendanceAction.CHECKED_OUT ->
                    AttendanceRecognitionResult.CheckedOut(
                        studentId = student.studentId,
                        studentName = student.name,
                        similarity = bestMatch.similarity
                    )

                AttendanceAction.ALREADY_RECORDED ->
                    AttendanceRecognitionResult.AlreadyRecorded(
                        studentId = student.studentId,
                        studentName = student.name,
                        similarity = bestMatch.similarity
                    )

                AttendanceAction.COMPLETED ->
                    AttendanceRecognitionResult.AttendanceCompleted(
                        studentId = student.studentId,
                        studentName = student.name,
                        similarity = bestMatch.similarity
                    )

                // Storage limits are shown as an error result with guidance text, not as a
                // distinct result type.
                AttendanceAction.STORAGE_FULL ->
                    AttendanceRecognitionResult.Error(
                        "Storage full. Increase the storage limit or clear local data."
                    )

                AttendanceAction.ERROR ->
                    AttendanceRecognitionResult.Error(
                        "Could not record attendance"
                    )
            }
        } catch (e: Exception) {
            // Exceptions thrown by applyAttendance are already caught there, so this mainly
            // catches detection, embedding and matching failures.
            Log.e(TAG, "Attendance recognition failed", e)

            // Uses the exception message when there is one; otherwise it uses a generic message so
            // the Error result never has a null text.
            AttendanceRecognitionResult.Error(
                e.message ?: "Attendance recognition failed"
            )
        }
    }

    /**
     * Both thresholds are fixed at compile time; detection uses 0.55 and matching 0.65, and they
     * are shared by the single-face and multi-face paths.
     */
    companion object {
        private const val TAG = "AttendanceRecognition"

        /**
         * YuNet detection confidence.
         */
        private const val DETECTION_THRESHOLD = 0.55f

        /**
         * Minimum SFace match similarity.
         */
        private const val MIN_SIMILARITY = 0.65f
    }
}
