/*
 * Exercises the DAOs of the Room database from DatabaseProvider: students, face samples,
 * attendance with its sync bookkeeping, pending fees, and opening a version-one file. Each test
 * first calls TestDatabase.reset. The db getter asks DatabaseProvider again on each use, so it
 * reaches the database opened after that reset. Every attendance row built by visit shares the
 * same fixed day.
 */
package com.garvalin.chatbfaceattendance.data.local

import android.content.Context
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.data.local.entity.PendingFeeEntity
import com.garvalin.chatbfaceattendance.testing.TestDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter rather than a stored value, so it never holds a database from before the
     * reset. The migration test relies on this, because it writes a raw file before the first
     * getDatabase call.
     */
    private val db get() = DatabaseProvider.getDatabase(context)
    private val day = "2025-01-02"

    @Before
    fun forgetEarlierDatabase() = TestDatabase.reset()

    /**
     * Builds one attendance row for the shared day. The name is derived from the id, and userType
     * defaults to STUDENT.
     */
    private fun visit(studentId: String, checkInAt: Long, userType: String = "STUDENT") = AttendanceEntity(
        studentId = studentId, studentName = "N$studentId", userType = userType, attendanceDate = day,
        checkInAt = checkInAt, similarity = 0.9f, matchedPose = "FRONT"
    )

    @Test
    fun studentsAreSavedReadCountedAndDeleted() = runBlocking {
        val dao = db.studentDao()
        // Two STUDENT rows (s1 and, below, s2) and one STAFF row, so the STUDENT count reads 2.
        dao.saveStudents(listOf(StudentEntity("s1", "Asha"), StudentEntity("t1", "Ravi", userType = "STAFF")))
        dao.saveStudent(StudentEntity("s2", "Bala", memberCode = "M2"))
        assertEquals("M2", dao.getStudentById("s2")?.memberCode)
        assertEquals(2, dao.observeUserCountByType("STUDENT").first())
        dao.deleteStudentById("s1")
        // After deleting s1, the ids left, sorted, are s2 and t1.
        assertEquals(listOf("s2", "t1"), dao.getAllStudentsForStorage().map { it.studentId }.sorted())
        dao.deleteAllStudents()
        assertNull(dao.getStudentById("t1"))
    }

    @Test
    fun faceSamplesAreStoredAndOutliveResavingTheirStudent() = runBlocking {
        val faces = db.faceEmbeddingDao()
        db.studentDao().saveStudent(StudentEntity("s1", "Asha"))
        faces.saveSamples(listOf(
            FaceEmbeddingEntity(studentId = "s1", pose = "FRONT", imagePath = "f.jpg", embedding = byteArrayOf(1, 2)),
            FaceEmbeddingEntity(studentId = "s1", pose = "LEFT", imagePath = "l.jpg")
        ))
        // Saving the student again with faceRegistered true must leave the two samples already
        // stored for it in place.
        db.studentDao().saveStudent(StudentEntity("s1", "Asha", faceRegistered = true))
        assertEquals(true, db.studentDao().getStudentById("s1")?.faceRegistered)
        assertEquals(listOf("FRONT", "LEFT"), faces.getAllSamplesForStorage().map { it.pose })
        // Two samples exist but the count is 1, because only the FRONT sample has an embedding.
        // single() likewise requires that recognition returns just that sample.
        assertEquals(1, faces.getEmbeddingCount("s1"))
        assertArrayEquals(byteArrayOf(1, 2), faces.getAllRecognitionSamples().single().embedding)
        faces.deleteAllSamples()
        assertEquals(0, faces.getAllSamplesForStorage().size)
    }

    @Test
    fun attendanceIsRecordedCheckedOutAndListed() = runBlocking {
        val dao = db.attendanceDao()
        // insertAttendance returns the new row id, which the updates and assertions below use.
        val first = dao.insertAttendance(visit("s1", 1000))
        val second = dao.insertAttendance(visit("t1", 2000, userType = "STAFF"))
        // updateCheckOut returns the number of rows changed: 1 for an existing id.
        assertEquals(1, dao.updateCheckOut(first, checkOutAt = 5000))
        assertEquals(5000L, dao.findLatestAttendance("s1", day)?.checkOutAt)
        // The row with the later check-in (2000) is expected first, ahead of 1000.
        assertEquals(listOf(second, first), dao.getAttendanceForDate(day).map { it.id })
        assertEquals(listOf(first), dao.getSessionsForUserAndDate("s1", day).map { it.id })
        assertEquals(1, dao.observeUniqueUsersForDateAndType(day, "STAFF").first())
        // Neither row has been synced, so both count as pending.
        assertEquals(2, dao.observePendingSyncCount().first())
        dao.deleteAllAttendance()
        assertEquals(0, dao.getAllAttendanceForStorage().size)
    }

    @Test
    fun uploadsMarkRowsSyncedOnlyIfUnchangedAndFailuresKeepTheirError() = runBlocking {
        val dao = db.attendanceDao()
        val changed = dao.insertAttendance(visit("s1", 1000))
        val unchanged = dao.insertAttendance(visit("s2", 2000))
        // This snapshot stands for what an upload sent, keyed by id, with each row's updatedAt at
        // that moment.
        val uploaded = dao.getPendingSyncBatch(10).associateBy { it.id }
        // The changed row's updatedAt is moved one past the uploaded value, as if it were edited
        // while the upload was in flight.
        dao.updateCheckOut(changed, checkOutAt = 3000, updatedAt = uploaded.getValue(changed).updatedAt + 1)
        // markSyncedIfUnchanged only applies when updatedAt still equals the uploaded value. The
        // edited row gets 0 rows; the untouched one gets 1 and takes server id att_2.
        assertEquals(0, dao.markSyncedIfUnchanged(changed, uploaded.getValue(changed).updatedAt, null, syncedAt = 7000))
        assertEquals(1, dao.markSyncedIfUnchanged(unchanged, uploaded.getValue(unchanged).updatedAt, "att_2", syncedAt = 7000))
        // The failure keeps the row pending while recording the error text and the attempt time.
        dao.markSyncFailed(changed, "timeout", attemptedAt = 8000)
        val pending = dao.getPendingSyncRecords().single()
        assertEquals(listOf(changed, "timeout", 8000L), listOf(pending.id, pending.lastSyncError, pending.lastSyncAttemptAt))
        val synced = dao.getAttendanceForDateSync(day).single { it.synced }
        // On success, lastSyncAttemptAt takes the syncedAt value 7000.
        assertEquals(listOf(7000L, "att_2"), listOf(synced.lastSyncAttemptAt, synced.serverRecordId))
        assertEquals(1, dao.getPendingSyncCount())
    }

    @Test
    fun pendingFeesAreUpsertedReadAndClearedByMonth() = runBlocking {
        val dao = db.pendingFeeDao()
        // Builds a row for one student in the fixed month. The amounts differ only through due:
        // the row reads 900, then 900 minus due, then due.
        fun fee(studentId: String, due: Double) =
            PendingFeeEntity(studentId, "2025-01", "N", "M", "", 900.0, 900.0 - due, due, 0.0, false, "Pending", 1)
        dao.upsertAll(listOf(fee("s1", 500.0), fee("s2", 100.0)))
        // A second upsert for the same student and month replaces the row: due goes from 500 to
        // 300, with no duplicate.
        dao.upsertAll(listOf(fee("s1", 300.0)))
        assertEquals(300.0, dao.getStudentPendingFee(studentId = "s1", month = "2025-01")!!.dueAmount, 0.0)
        // deleteMonth removes every student's row for that month, s2 included.
        dao.deleteMonth("2025-01")
        assertNull(dao.getStudentPendingFee(studentId = "s2", month = "2025-01"))
    }

    @Test
    fun versionOneDatabaseIsMigratedAndOpens() = runBlocking {
        // A raw version-one students table is written at the app's database path before
        // DatabaseProvider opens it. user_version 1 makes Room treat the file as version one and
        // migrate it on open.
        val file = context.getDatabasePath("chatb_face_attendance.db").apply { parentFile?.mkdirs() }
        BundledSQLiteDriver().open(file.path).apply {
            execSQL("CREATE TABLE students (studentId TEXT NOT NULL, name TEXT NOT NULL, faceRegistered INTEGER NOT NULL, faceImagePath TEXT, faceEmbedding BLOB, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(studentId))")
            execSQL("INSERT INTO students VALUES ('s1', 'Asha', 1, NULL, NULL, 5, 5)")
            execSQL("PRAGMA user_version = 1")
            close()
        }
        val student = db.studentDao().getStudentById("s1")!!
        // The migrated row keeps its name and gains userType STUDENT and an empty email.
        assertEquals(listOf("Asha", "STUDENT", ""), listOf(student.name, student.userType, student.email))
        // An insert id of 1 shows the attendance table exists and is empty after migration.
        assertEquals(1L, db.attendanceDao().insertAttendance(visit("s1", 1000)))
    }
}
