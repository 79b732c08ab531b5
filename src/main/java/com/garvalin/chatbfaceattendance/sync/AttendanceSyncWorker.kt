/*
 * Uploads pending attendance as a WorkManager coroutine job, asking the repository for one batch
 * at a time until nothing is left, a per-run cap is hit, or an error ends the run. Each SyncResult
 * maps to a WorkManager outcome. A full success finishes the job, partial or temporary problems
 * ask for a retry, and authentication or permanent errors give up. Retries are bounded by the
 * attempt count that WorkManager tracks across runs.
 */
package com.garvalin.chatbfaceattendance.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.network.attendance.AttendanceSyncRepository

class AttendanceSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(
    appContext,
    workerParams
) {

    companion object {

        private const val TAG =
            "AttendanceSyncWorker"

        // Stop automatic system retries after this attempt count.
        private const val MAX_RETRY_ATTEMPTS = 5

        // Upper bound on batches uploaded in one worker run.
        private const val MAX_BATCHES_PER_RUN = 20
    }

    override suspend fun doWork():
            Result {

        // runAttemptCount is 0 on the first run, so with a limit of 5 the worker gives up on the
        // sixth run, after five earlier attempts.
        if (
            runAttemptCount >=
            MAX_RETRY_ATTEMPTS
        ) {

            Log.e(
                TAG,
                "Attendance sync stopped after $MAX_RETRY_ATTEMPTS attempts. " +
                        "Pending records remain local for manual retry."
            )

            return Result.failure()
        }

        Log.d(
            TAG,
            "Attendance sync worker started. " +
                    "attempt=$runAttemptCount"
        )

        val database =
            DatabaseProvider.getDatabase(
                applicationContext
            )

        val repository =
            AttendanceSyncRepository(
                applicationContext,
                database
            )

        // Capping the loop at 20 batches keeps a single run bounded. A return inside the lambda
        // ends doWork, while a successful batch with records left falls through to the next
        // iteration.
        repeat(
            times = MAX_BATCHES_PER_RUN
        ) {

            val result =
                repository
                    .syncNextBatch()

            when (result) {

                AttendanceSyncRepository
                    .SyncResult
                    .NothingToSync -> {

                    Log.d(
                        TAG,
                        "No pending attendance. Worker finished."
                    )

                    return Result.success()
                }

                is AttendanceSyncRepository
                    .SyncResult
                    .Success -> {

                    Log.d(
                        TAG,
                        "Batch successful. " +
                                "uploaded=${result.uploaded}, " +
                                "remaining=${result.remaining}"
                    )

                    // A remaining count of zero or below means the queue is drained, so the run
                    // succeeds without requesting another batch.
                    if (
                        result.remaining <= 0
                    ) {

                        return Result.success()
                    }
                }

                is AttendanceSyncRepository
                    .SyncResult
                    .PartialSuccess -> {

                    Log.w(
                        TAG,
                        "Partial batch. " +
                                "uploaded=${result.uploaded}, " +
                                "failed=${result.failed}, " +
                                "remaining=${result.remaining}"
                    )

                    // Any failed record in a batch ends this run with a retry, so the next attempt
                    // starts after the backoff delay rather than immediately.
                    return Result.retry()
                }

                is AttendanceSyncRepository
                    .SyncResult
                    .RetryableError -> {

                    Log.w(
                        TAG,
                        "Temporary sync error: " +
                                result.message
                    )

                    return Result.retry()
                }

                is AttendanceSyncRepository
                    .SyncResult
                    .AuthenticationError -> {

                    Log.e(
                        TAG,
                        "Authentication error: " +
                                result.message
                    )

                    // Do not keep retrying automatically.
                    return Result.failure()
                }

                is AttendanceSyncRepository
                    .SyncResult
                    .PermanentError -> {

                    Log.e(
                        TAG,
                        "Permanent sync error: " +
                                result.message
                    )

                    return Result.failure()
                }
            }
        }

        // Execution reaches here only after all 20 batches succeeded with records still left, so
        // the pending count is read again to decide whether another run is needed.
        val remaining =
            repository
                .getPendingCount()

        Log.d(
            TAG,
            "Maximum batches reached. " +
                    "remaining=$remaining"
        )

        // Leftover records cause a retry, so a later run picks them up after the backoff delay.
        // Each such retry also counts toward the five-attempt limit checked at the start of
        // doWork.
        return if (
            remaining > 0
        ) {

            Result.retry()
        } else {

            Result.success()
        }
    }
}
