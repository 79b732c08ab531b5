/*
 * Queues one background cloud upload of attendance through WorkManager, which AttendanceSyncWorker
 * runs once the device has a network connection. Repeated calls collapse into a single pending job
 * because the request uses a fixed unique name and keeps existing work. Failures at any stage are
 * logged and never thrown, so callers need no error handling.
 */
package com.garvalin.chatbfaceattendance.sync

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object AttendanceSyncScheduler {

    private const val UNIQUE_WORK_NAME =
        "chatb_attendance_cloud_sync"

    private const val RETRY_DELAY_HOURS = 1L

    private const val TAG =
        "AttendanceSyncScheduler"

    /**
     * This only schedules background work.
     */
    fun requestSync(context: Context) {

        try {

            // The application context is used so WorkManager and the main executor never hold on
            // to a short-lived caller such as an activity.
            val appContext =
                context.applicationContext

            Log.d(
                TAG,
                "Attendance cloud sync requested"
            )

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // When the worker asks to retry, the delay starts at one hour and grows exponentially,
            // so waits run about 1, then 2, then 4 hours.
            val request = OneTimeWorkRequest.Builder(AttendanceSyncWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    RETRY_DELAY_HOURS,
                    TimeUnit.HOURS
                )
                .addTag(UNIQUE_WORK_NAME)
                .build()

            val operation: Operation =
                WorkManager.getInstance(appContext)
                    .enqueueUniqueWork(
                        UNIQUE_WORK_NAME,
                        ExistingWorkPolicy.KEEP,
                        request
                    )

            // The listener runs on the main thread only after enqueuing has finished, so get()
            // returns at once and serves only to rethrow a failure for logging.
            operation.result.addListener(
                {
                    try {

                        operation.result.get()

                        Log.d(
                            TAG,
                            "Attendance sync scheduled successfully"
                        )

                    } catch (e: Exception) {

                        Log.e(
                            TAG,
                            "WorkManager could not enqueue attendance sync",
                            e
                        )
                    }
                },
                ContextCompat.getMainExecutor(appContext)
            )
        } catch (e: Exception) {

            Log.e(
                TAG,
                "Could not schedule attendance sync",
                e
            )
        }
    }
}
