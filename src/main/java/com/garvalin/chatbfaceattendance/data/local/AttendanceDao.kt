/*
 * Reads and writes attendance rows, each one session for a student on an attendanceDate string,
 * closed by setting checkOutAt. A session begins as an inserted row; findOpenAttendance or
 * findLatestAttendance locate it so updateCheckOut can close it. Flow-returning queries re-emit
 * whenever the attendance table changes, so observers refresh without polling. Upload code reads
 * rows whose synced flag is 0, oldest first, then marks each synced or failed; failed rows
 * stay in that pending set and are picked up again.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AttendanceDao {
    /**
     * A row clashing with an existing key is deleted and the new one written; the returned Long is
     * the written row's rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttendance(attendance: AttendanceEntity): Long

    @Query("SELECT * FROM attendance_records ORDER BY recordedAt DESC")
    fun observeAttendance(): Flow<List<AttendanceEntity>>

    @Query("SELECT * FROM attendance_records WHERE studentId = :studentId ORDER BY recordedAt DESC")
    fun observeAttendanceForUser(studentId: String): Flow<List<AttendanceEntity>>

    /**
     * The date matches the stored attendanceDate only as an exact string, so the caller must
     * format it identically.
     */
    @Query("SELECT * FROM attendance_records WHERE attendanceDate = :date ORDER BY checkInAt DESC")
    fun observeAttendanceForDate(date: String): Flow<List<AttendanceEntity>>

    @Query("SELECT * FROM attendance_records WHERE attendanceDate = :date ORDER BY checkInAt DESC")
    suspend fun getAttendanceForDate(date: String): List<AttendanceEntity>

    @Query("SELECT COUNT(*) FROM attendance_records WHERE attendanceDate = :date")
    suspend fun getAttendanceCountForDate(date: String): Int

    /**
     * Counts people, not sessions: one student with three sessions on that date adds 1.
     */
    @Query("SELECT COUNT(DISTINCT studentId) FROM attendance_records WHERE attendanceDate = :date")
    suspend fun getUniqueUsersForDate(date: String): Int

    @Query("SELECT COUNT(DISTINCT studentId) FROM attendance_records WHERE attendanceDate = :date AND userType = :userType")
    fun observeUniqueUsersForDateAndType(date: String, userType: String): Flow<Int>

    @Query("SELECT COUNT(DISTINCT studentId) FROM attendance_records WHERE attendanceDate = :date AND userType = :userType")
    suspend fun getUniqueUsersForDateAndType(date: String, userType: String): Int

    @Query("SELECT COUNT(DISTINCT studentId) FROM attendance_records")
    suspend fun getUniqueUsersAllTime(): Int

    @Query("SELECT * FROM attendance_records ORDER BY recordedAt DESC")
    suspend fun getAllAttendanceForStorage(): List<AttendanceEntity>

    /**
     * Returns rows changed, 0 when the id matches nothing; bumping updatedAt makes
     * markSyncedIfUnchanged reject an upload taken before this checkout, and
     * synced = 0 puts an already uploaded row back in the pending set.
     */
    @Query("UPDATE attendance_records SET checkOutAt = :checkOutAt, updatedAt = :updatedAt, attendanceAction = 'CHECK_OUT', synced = 0 WHERE id = :attendanceId")
    suspend fun updateCheckOut(attendanceId: Long, checkOutAt: Long, updatedAt: Long = System.currentTimeMillis()): Int

    /**
     * Newest session of the day whether closed or open; null when the student has none that date.
     */
    @Query("SELECT * FROM attendance_records WHERE studentId = :studentId AND attendanceDate = :date ORDER BY checkInAt DESC LIMIT 1")
    suspend fun findLatestAttendance(studentId: String, date: String): AttendanceEntity?

    @Query("SELECT * FROM attendance_records WHERE studentId = :studentId AND attendanceDate = :date AND checkOutAt IS NULL ORDER BY checkInAt DESC LIMIT 1")
    suspend fun findOpenAttendance(studentId: String, date: String): AttendanceEntity?

    @Query("SELECT * FROM attendance_records WHERE studentId = :studentId AND attendanceDate = :date ORDER BY checkInAt ASC")
    suspend fun getSessionsForUserAndDate(studentId: String, date: String): List<AttendanceEntity>

    /**
     * Same rows as getAttendanceForDate but in ascending check-in order.
     */
    @Query("SELECT * FROM attendance_records WHERE attendanceDate = :attendanceDate ORDER BY checkInAt ASC")
    suspend fun getAttendanceForDateSync(attendanceDate: String): List<AttendanceEntity>

    @Query("DELETE FROM attendance_records")
    suspend fun deleteAllAttendance()

    @Query("SELECT COUNT(*) FROM attendance_records WHERE synced = 0")
    suspend fun getPendingSyncCount(): Int

    @Query("SELECT COUNT(*) FROM attendance_records WHERE synced = 0")
    fun observePendingSyncCount(): Flow<Int>

    @Query("SELECT * FROM attendance_records WHERE synced = 0 ORDER BY recordedAt ASC")
    suspend fun getPendingSyncRecords(): List<AttendanceEntity>

    /**
     * Oldest first, so with 120 pending and limit 50 the 50 earliest go out and the next call
     * takes the following ones.
     */
    @Query("SELECT * FROM attendance_records WHERE synced = 0 ORDER BY recordedAt ASC LIMIT :limit")
    suspend fun getPendingSyncBatch(limit: Int): List<AttendanceEntity>

    /**
     * Unconditional, unlike markSyncedIfUnchanged.
     */
    @Query("UPDATE attendance_records SET synced = 1, serverRecordId = :serverRecordId, lastSyncAttemptAt = :syncedAt, lastSyncError = NULL WHERE id = :attendanceId")
    suspend fun markSynced(attendanceId: Long, serverRecordId: String?, syncedAt: Long = System.currentTimeMillis())

    // Marks the row synced only while its updatedAt still equals the uploaded value;
    // if the row changed in the meantime, no row is updated and 0 is returned.
    @Query(
        """
        UPDATE attendance_records 
        SET synced = 1, serverRecordId = :serverRecordId, lastSyncAttemptAt = :syncedAt, lastSyncError = NULL 
        WHERE id = :attendanceId AND updatedAt = :uploadedUpdatedAt
        """
    )
    /**
     * On 0 the row keeps its pending status, so a later batch uploads its newer content.
     */
    suspend fun markSyncedIfUnchanged(attendanceId: Long, uploadedUpdatedAt: Long, serverRecordId: String?, syncedAt: Long = System.currentTimeMillis()): Int

    /**
     * The row stays at synced = 0, so it returns in pending queries; each attempt overwrites the
     * previous error.
     */
    @Query("UPDATE attendance_records SET synced = 0, lastSyncAttemptAt = :attemptedAt, lastSyncError = :error WHERE id = :attendanceId")
    suspend fun markSyncFailed(attendanceId: Long, error: String, attemptedAt: Long = System.currentTimeMillis())
}
