/*
 * Runs the attendance sync through WorkManager's test driver against a StandInBackend process.
 * Rows inserted into the Room attendance table are uploaded when the unique sync work runs, and
 * the backend's copy is read back through AttendanceApiClient. setUp must set up the synchronous
 * test WorkManager, start the backend (which sets the API URL property) and sign in before any
 * sync, because cloudAttendance reads the stored session. The row and cloudAttendance helpers are
 * internal and are reused by other test classes.
 */
package com.garvalin.chatbfaceattendance.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.network.attendance.AttendanceApiClient
import com.garvalin.chatbfaceattendance.data.network.attendance.CloudAttendanceRecord
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttendanceSyncWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The DAO comes from DatabaseProvider's database, which is kept for the whole process, so
     * setUp deletes rows left by earlier tests.
     */
    private val dao = DatabaseProvider.getDatabase(context).attendanceDao()
    private val today = LocalDate.now()
    private lateinit var backend: StandInBackend

    /**
     * Order matters: the test WorkManager must exist before requestSync, and signIn needs the URL
     * property that start sets.
     */
    @Before fun setUp() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        backend = StandInBackend.start()
        StandInBackend.signIn(context)
        dao.deleteAllAttendance()
    }

    /**
     * stop also clears the URL property, so the next test starts with no backend address.
     */
    @After fun tearDown() = backend.stop()

    /** What the app does after marking attendance: request a sync; then the network comes up. */
    private fun requestAndRunSync(): WorkInfo {
        AttendanceSyncScheduler.requestSync(context)
        val workManager = WorkManager.getInstance(context)
        // single with the ENQUEUED filter fails the test if there is no waiting request under this
        // unique name, or more than one.
        val id = workManager.getWorkInfosForUniqueWork("chatb_attendance_cloud_sync").get()
            .single { it.state == WorkInfo.State.ENQUEUED }.id
        // Until its constraints are marked met, the work stays enqueued and never runs; once they
        // are met, the synchronous executor runs it.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        // Polls in 50 ms steps for at most 15 seconds, then fails with the check message.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            val info = workManager.getWorkInfoById(id).get()!!
            // A finished state ends the wait. So does ENQUEUED with runAttemptCount above zero,
            // which means the worker ran and asked to be retried; the stopped-backend test relies
            // on that case.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            check(System.currentTimeMillis() < end) { "sync did not finish" }
            Thread.sleep(50)
        }
    }

    @Test fun backgroundSyncUploadsPendingRowsAndALaterCheckOut() = runBlocking {
        val id = dao.insertAttendance(row("s1", "Asha Rao", today, 9))
        dao.insertAttendance(row("s2", "Bala Iyer", today, 10))
        assertEquals(WorkInfo.State.SUCCEEDED, requestAndRunSync().state)
        assertEquals(0, dao.observePendingSyncCount().first()) // home's unsynced count
        // The backend's list for the day holds exactly the two uploaded rows, neither with a
        // check-out.
        assertEquals(listOf(null, null), cloudAttendance(context, today).map { it.checkOutAt })

        val checkOut = System.currentTimeMillis()
        // A check-out on a synced row makes it pending again, so the second sync has exactly one
        // row to upload.
        dao.updateCheckOut(id, checkOut)
        assertEquals(1, dao.getPendingSyncCount())
        assertEquals(WorkInfo.State.SUCCEEDED, requestAndRunSync().state)
        assertEquals(0, dao.getPendingSyncCount())
        // The backend holds the same millisecond value that was written locally.
        assertEquals(checkOut, cloudAttendance(context, today).single { it.studentId == "s1" }.checkOutAt)
    }

    @Test fun backgroundSyncWithBackendStoppedRetriesAndKeepsRowsPending() = runBlocking {
        dao.insertAttendance(row("s1", "Asha Rao", today, 9))
        backend.stop()
        // Setting the old URL again after stop points the client at a port where nothing listens,
        // so the upload fails on the connection.
        System.setProperty(StandInBackend.URL_PROPERTY, backend.url) // the stopped server's address
        // The failed upload leaves the work ENQUEUED for a retry, not FAILED.
        assertEquals(WorkInfo.State.ENQUEUED, requestAndRunSync().state)
        val pending = dao.getPendingSyncRecords().single()
        // The row stays pending and records an error text with at least one letter in it.
        assertTrue(pending.lastSyncError!!.any { it.isLetter() })
    }
}

/** Hour h stands for h/24 of the part of [day] that has passed, so that a row of today lies before now at any hour. */
internal fun row(id: String, name: String, day: LocalDate, hour: Int, checkOutHour: Int? = null): AttendanceEntity {
    fun start(d: LocalDate) = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // The span ends now for today and at the next midnight for a past day.
    val end = minOf(System.currentTimeMillis(), start(day.plusDays(1)))
    // Example: at 12:00 today the span is 12 hours, so hour 9 falls at 4:30 and hour 13 at 6:30.
    // Both stay in order and before now. For a past day the span is 24 hours, so hour h is h
    // o'clock.
    fun at(h: Int) = start(day) + (end - start(day)) * h / 24
    return AttendanceEntity(
        studentId = id, studentName = name, attendanceDate = day.toString(),
        checkInAt = at(hour), checkOutAt = checkOutHour?.let { at(it) }, similarity = 0.9f, matchedPose = "FRONT"
    )
}

/** The day's records as the backend holds them, read through the app's own attendance API. */
internal fun cloudAttendance(context: Context, day: LocalDate): List<CloudAttendanceRecord> = runBlocking {
    // Uses the session that signIn stored; the !! fails if nobody signed in, and body()!! fails on
    // an error response.
    val session = SecureSessionManager(context).getSession()!!
    AttendanceApiClient.getApi(context)
        .getAttendanceByDate("Bearer ${session.token}", session.accountTypeId, day.toString())
        .body()!!.records
}
