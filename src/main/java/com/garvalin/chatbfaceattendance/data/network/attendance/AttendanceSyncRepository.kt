/*
 * Uploads locally stored attendance records to the cloud attendance API and records the outcome in
 * the local database. Both entry points check the same session, build requests with toSyncRecord
 * and work through the same DAO. syncNextBatch takes one bounded batch from the pending queue and
 * maps every network, HTTP and body outcome to a SyncResult. syncAttendanceForDate walks all
 * records of one date in chunks, reporting progress and totals. A record is marked synced only
 * through markSyncedIfUnchanged, which compares the updatedAt read before upload, so local edits
 * made during an upload leave the record pending.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

import android.content.Context
import android.util.Log
import com.garvalin.chatbfaceattendance.core.device.DeviceManager
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import com.garvalin.chatbfaceattendance.data.local.AttendanceDao
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import java.io.IOException

class AttendanceSyncRepository(
    context: Context,
    private val database: AppDatabase
) {
    /**
     * Keeps the application context rather than the given one, so the repository does not retain a
     * shorter-lived context such as an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * The session and device managers are created per repository instance and both read from
     * appContext.
     */
    private val sessionManager = SecureSessionManager(appContext)
    private val deviceManager = DeviceManager(appContext)
    private val attendanceDao: AttendanceDao = database.attendanceDao()

    private val api: AttendanceSyncApi =
        AttendanceApiClient.getApi(appContext)

    /**
     * The value syncAttendanceForDate returns; every return path in that method fills message,
     * including the early returns where all three counts are zero.
     */
    data class DateSyncResult(
        val total: Int,
        val uploaded: Int,
        val failed: Int,
        val message: String? = null
    )

    /**
     * Counts the pending queue through the DAO; syncNextBatch calls the same query after a batch
     * to fill SyncResult.Success.remaining.
     */
    suspend fun getPendingCount(): Int =
        attendanceDao.getPendingSyncCount()

    /**
     * The outcome of syncNextBatch. RetryableError covers thrown exceptions, HTTP 408, 429 and
     * 5xx, and a null body. AuthenticationError covers a missing or incomplete session and HTTP
     * 401 or 403. PermanentError covers other non-2xx codes and a body whose success is false.
     */
    sealed class SyncResult {
        data object NothingToSync : SyncResult()

        data class Success(
            val uploaded: Int,
            val remaining: Int
        ) : SyncResult()

        data class PartialSuccess(
            val uploaded: Int,
            val failed: Int,
            val remaining: Int
        ) : SyncResult()

        data class RetryableError(
            val message: String
        ) : SyncResult()

        data class AuthenticationError(
            val message: String
        ) : SyncResult()

        data class PermanentError(
            val message: String
        ) : SyncResult()
    }

    /**
     * Uploads one batch from the pending queue and, on every failure after the records are read,
     * writes the error onto each record in that batch before returning.
     */
    suspend fun syncNextBatch(
        batchSize: Int = DEFAULT_BATCH_SIZE
    ): SyncResult {
        // Clamps the requested size, so 0 becomes 1 and 250 becomes 100.
        val safeBatchSize = batchSize.coerceIn(1, 100)

        // The session is checked before any records are read, so being logged out never marks
        // records failed.
        val session = sessionManager.getSession()
            ?: return SyncResult.AuthenticationError(
                "No active login session."
            )

        if (
            session.token.isBlank() ||
            session.accountTypeId.isBlank()
        ) {
            return SyncResult.AuthenticationError(
                "Login session is incomplete."
            )
        }

        val pendingRecords: List<AttendanceEntity> =
            attendanceDao.getPendingSyncBatch(
                limit = safeBatchSize
            )

        // Returns before any network call when the queue is empty.
        if (pendingRecords.isEmpty()) {
            return SyncResult.NothingToSync
        }

        val request = AttendanceBatchSyncRequest(
            accountTypeId =
                session.accountTypeId,

            deviceId =
                deviceManager.getDeviceId(),

            records =
                pendingRecords.map { record ->
                    record.toSyncRecord()
                }
        )

        // Any exception from the call marks the whole batch failed and is reported as retryable,
        // with a trimmed and length-capped message.
        val response = try {
            api.syncAttendanceBatch(
                authorization = "",
                request = request
            )
        } catch (exception: Exception) {
            val message = sanitizeError(
                exception.message
                    ?: "Network request failed."
            )

            Log.e(TAG, "Batch network error", exception)

            markBatchFailed(
                records = pendingRecords,
                error = message
            )

            return SyncResult.RetryableError(
                message = message
            )
        }

        // Checked before the generic success test; otherwise these codes would fall through to
        // PermanentError.
        if (
            response.code() == 401 ||
            response.code() == 403
        ) {
            val message = "Cloud authentication failed."

            markBatchFailed(
                records = pendingRecords,
                error = message
            )

            return SyncResult.AuthenticationError(
                message = message
            )
        }

        // These codes also fail isSuccessful, so this block must stay ahead of that test below or
        // they would be reported as permanent instead of retryable.
        if (
            response.code() == 408 ||
            response.code() == 429 ||
            response.code() >= 500
        ) {
            val message =
                "Cloud server temporarily unavailable. " +
                        "HTTP ${response.code()}"

            markBatchFailed(
                records = pendingRecords,
                error = message
            )

            return SyncResult.RetryableError(
                message = message
            )
        }
        if (!response.isSuccessful) {
            // The error body is read only for the log and capped at 1000 characters; if reading it
            // throws, null is logged and the batch is still marked failed.
            val errorBody = try {
                response.errorBody()
                    ?.string()
                    ?.take(1000)
            } catch (_: Exception) {
                null
            }

            Log.e(
                TAG,
                "Attendance API failed. " +
                        "HTTP=${response.code()}, " +
                        "message=${response.message()}, " +
                        "errorBody=$errorBody"
            )

            val message =
                "Attendance sync rejected. " +
                        "HTTP ${response.code()}"

            markBatchFailed(
                records = pendingRecords,
                error = message
            )

            return SyncResult.PermanentError(
                message = message
            )
        }

        // A 2xx response with no body is treated as retryable rather than permanent.
        val body = response.body()

        if (body == null) {
            val message = "Cloud returned an empty response."

            markBatchFailed(
                records = pendingRecords,
                error = message
            )

            return SyncResult.RetryableError(
                message = message
            )
        }

        // A body that parses with success false is a rejection by the server, so the batch is
        // marked failed with the server's message when one is given.
        if (!body.success) {
            val message = sanitizeError(
                body.message
                    ?: "Cloud rejected attendance batch."
            )

            markBatchFailed(
                records = pendingRecords,
                error = message
            )

            return SyncResult.PermanentError(
                message = message
            )
        }

        /**
         * Important:
         * Only mark records as synced if their local updatedAt value has not
         * changed while upload was in progress.
         */
        var uploadedCount = 0

        // Counts only rows the DAO actually updated. If 2 of 50 records were edited during the
        // upload, uploadedCount is 48 and those 2 stay pending and appear in remaining.
        pendingRecords.forEach { record ->
            val updatedRows =
                attendanceDao.markSyncedIfUnchanged(
                    attendanceId = record.id,
                    uploadedUpdatedAt = record.updatedAt,
                    null
                )

            if (updatedRows > 0) {
                uploadedCount += 1

                Log.d(
                    TAG,
                    "Attendance synced: " +
                            record.deviceRecordId
                )
            } else {
                Log.d(
                    TAG,
                    "Attendance changed during cloud sync. " +
                            "Keeping pending: " +
                            record.deviceRecordId
                )
            }
        }

        // Recounted from the database, so this also includes records that became pending while the
        // batch was in flight.
        val remaining =
            attendanceDao.getPendingSyncCount()

        Log.d(
            TAG,
            "Batch complete. uploaded=$uploadedCount, " +
                    "remaining=$remaining"
        )

        // Success is returned even when uploadedCount is zero because every record changed during
        // the upload.
        return SyncResult.Success(
            uploaded = uploadedCount,
            remaining = remaining
        )
    }

    /**
     * Re-sends every record for one date, as chosen by getAttendanceForDateSync, in sequential
     * batches. A failed batch does not stop the later ones, no record is marked failed, and the
     * result reports counts instead of a SyncResult.
     */
    @Throws(IOException::class)
    suspend fun syncAttendanceForDate(
        attendanceDate: String,
        batchSize: Int = DEFAULT_BATCH_SIZE,
        onProgress: (processed: Int, total: Int) -> Unit
    ): DateSyncResult {

        val safeBatchSize =
            batchSize.coerceIn(1, 100)

        val session =
            sessionManager.getSession()

        // A missing or incomplete session is reported through the message instead of an exception.
        if (session == null) {
            return DateSyncResult(
                total = 0,
                uploaded = 0,
                failed = 0,
                message = "No active login session."
            )
        }

        if (
            session.token.isBlank() ||
            session.accountTypeId.isBlank()
        ) {
            return DateSyncResult(
                total = 0,
                uploaded = 0,
                failed = 0,
                message = "Login session is incomplete."
            )
        }

        val records =
            attendanceDao.getAttendanceForDateSync(
                attendanceDate
            )

        val total =
            records.size

        if (records.isEmpty()) {
            return DateSyncResult(
                total = 0,
                uploaded = 0,
                failed = 0,
                message = "No attendance found for this date."
            )
        }

        // Reports zero progress before the first network call, so a caller can show the total at
        // once.
        onProgress(0, total)

        // Read once and reused for every batch of this run.
        val deviceId =
            deviceManager.getDeviceId()

        // With 120 records and a batch size of 50, this gives batches of 50, 50 and 20.
        val batches =
            records.chunked(
                safeBatchSize
            )

        var uploaded = 0
        var failed = 0
        var processed = 0

        var lastErrorMessage: String? =
            null

        batches.forEach { batch ->

            val request =
                AttendanceBatchSyncRequest(
                    accountTypeId =
                        session.accountTypeId,

                    deviceId =
                        deviceId,

                    records =
                        batch.map { entity ->
                            entity.toSyncRecord()
                        }
                )

            val response =
                try {
                    api.syncAttendanceBatch(
                        authorization = "",
                        request = request
                    )
                } catch (e: Exception) {

                    Log.e(
                        TAG,
                        "Manual date sync network error",
                        e
                    )

                    // A thrown exception becomes a null response, which the next block counts as a
                    // network failure for the whole batch.
                    null
                }

            if (response == null) {

                failed += batch.size
                lastErrorMessage =
                    "Network error while contacting attendance server."

                Log.e(
                    TAG,
                    "Manual date sync batch failed due to network error. " +
                            "batchSize=${batch.size}"
                )

            } else {

                val body =
                    response.body()

                // Needs both a 2xx code and a body with success true; a 2xx response with a null
                // body counts as a failure.
                val success =
                    response.isSuccessful &&
                            body?.success == true

                if (success) {
                    // The whole batch is added to uploaded once the server accepts it, including
                    // records kept pending because they changed during the upload.
                    batch.forEach { entity ->

                        val changedWhileUploading =
                            attendanceDao.markSyncedIfUnchanged(
                                attendanceId =
                                    entity.id,

                                uploadedUpdatedAt =
                                    entity.updatedAt,

                                null
                            ) == 0

                        if (changedWhileUploading) {

                            Log.d(
                                TAG,
                                "Manual sync: local record changed during upload. " +
                                        "Keeping newer version pending: " +
                                        entity.deviceRecordId
                            )
                        }
                    }

                    uploaded += batch.size

                    Log.d(
                        TAG,
                        "Manual date sync batch successful. " +
                                "batchSize=${batch.size}"
                    )

                } else {

                    failed += batch.size

                    val errorBody =
                        response
                            .errorBody()
                            ?.string()
                            ?.take(MAX_ERROR_LENGTH)

                    // Uses the body's message first, then the error body, then the status code. A
                    // 422 with neither gives "HTTP 422".
                    val failureMessage =
                        body?.message?.take(MAX_ERROR_LENGTH)
                            ?: errorBody
                            ?: "HTTP ${response.code()}"

                    lastErrorMessage =
                        failureMessage

                    Log.e(
                        TAG,
                        "Manual date sync batch failed. " +
                                "HTTP=${response.code()}, " +
                                "url=${response.raw().request.url}, " +
                                "message=$failureMessage, " +
                                "errorBody=$errorBody"
                    )
                }
            }

            // Advances for failed batches as well, so the last progress call is always (total,
            // total).
            processed += batch.size

            onProgress(
                processed,
                total
            )
        }

        // failed == 0 is tested first. uploaded == 0 then means every batch failed, so the last
        // error is shown. Otherwise the result is mixed, for example "70 synced • 50 failed".
        val finalMessage =
            when {
                failed == 0 ->
                    "Attendance synced successfully."

                uploaded == 0 ->
                    lastErrorMessage
                        ?: "Unable to sync attendance."

                else ->
                    "$uploaded synced • $failed failed"
            }

        Log.d(
            TAG,
            "Manual date sync complete. " +
                    "date=$attendanceDate, " +
                    "total=$total, " +
                    "uploaded=$uploaded, " +
                    "failed=$failed"
        )

        return DateSyncResult(
            total = total,
            uploaded = uploaded,
            failed = failed,
            message = finalMessage
        )
    }

    /**
     * Makes one DAO call per record, keyed by the entity id, and every record in the batch gets
     * the same sanitized message.
     */
    private suspend fun markBatchFailed(
        records: List<AttendanceEntity>,
        error: String
    ) {
        val safeError = sanitizeError(error)

        records.forEach { record ->
            attendanceDao.markSyncFailed(
                attendanceId = record.id,
                error = safeError
            )
        }
    }

    /**
     * Sends updatedAt, which is the same value markSyncedIfUnchanged later
     * compares against.
     */
    private fun AttendanceEntity.toSyncRecord():
            AttendanceSyncRecord {
        return AttendanceSyncRecord(
            deviceRecordId = deviceRecordId,
            userType = userType,
            userId = userId,
            userName = userName,
            attendanceAction = attendanceAction,
            attendanceDate = attendanceDate,
            checkInAt = checkInAt,
            checkOutAt = checkOutAt,
            similarity = similarity,
            matchedPose = matchedPose,
            updatedAt = updatedAt
        )
    }

    /**
     * Trims, then keeps at most MAX_ERROR_LENGTH characters; a 600-character message keeps its
     * first 500 characters after trimming.
     */
    private fun sanitizeError(value: String): String {
        return value
            .trim()
            .take(MAX_ERROR_LENGTH)
    }

    companion object {
        private const val TAG =
            "AttendanceSync"

        /**
         * Public default batch size for both entry points, clamped to the range 1 to 100 before
         * use.
         */
        const val DEFAULT_BATCH_SIZE =
            50

        private const val MAX_ERROR_LENGTH =
            500
    }
}
