/*
 * AttendanceDao as Room would generate it: each method runs its SQL on a pooled connection through
 * the query pieces in this package, and Flow methods re-run theirs when attendance_records changes.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Reads call performSuspending with (true, false), which gives a read-only connection and no
 * transaction. Writes call it with (false, true), which gives a write connection inside a
 * transaction. Every Flow method names attendance_records, so it runs its query again after any
 * write to that table.
 */
internal class AttendanceDao_Impl(
  private val __db: RoomDatabase,
) : AttendanceDao {
  /**
   * Only insertAttendance uses this insert adapter. Because the statement is INSERT OR REPLACE, a
   * row whose id already exists is replaced rather than rejected.
   */
  private val __insertAdapterOfAttendanceEntity: EntityInsertAdapter<AttendanceEntity> = object :
      EntityInsertAdapter<AttendanceEntity>() {
    // nullif(?, 0) lets SQLite assign the id of a new row, whose entity id is still 0.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `attendance_records` (`id`,`deviceRecordId`,`studentId`,`studentName`,`userType`,`userId`,`userName`,`attendanceDate`,`recordedAt`,`checkInAt`,`checkOutAt`,`attendanceAction`,`similarity`,`matchedPose`,`synced`,`serverRecordId`,`updatedAt`,`syncRetryCount`,`lastSyncAttemptAt`,`lastSyncError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds the 20 fields in the column order of the INSERT, using 1-based indexes. The nullable
    // fields checkOutAt, serverRecordId, lastSyncAttemptAt and lastSyncError get SQL NULL when
    // absent.
    protected override fun bind(statement: SQLiteStatement, entity: AttendanceEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.deviceRecordId)
      statement.bindText(3, entity.studentId)
      statement.bindText(4, entity.studentName)
      statement.bindText(5, entity.userType)
      statement.bindText(6, entity.userId)
      statement.bindText(7, entity.userName)
      statement.bindText(8, entity.attendanceDate)
      statement.bindLong(9, entity.recordedAt)
      statement.bindLong(10, entity.checkInAt)
      // A session with no check-out yet is stored as NULL here. That NULL is what
      // findOpenAttendance matches with "checkOutAt IS NULL".
      entity.checkOutAt?.let { statement.bindLong(11, it) } ?: statement.bindNull(11)
      statement.bindText(12, entity.attendanceAction)
      // The Float similarity is widened to Double because SQLite REAL values are bound as doubles.
      statement.bindDouble(13, entity.similarity.toDouble())
      statement.bindText(14, entity.matchedPose)
      // The boolean is stored as 1 or 0. The pending-sync queries below select rows where this
      // column is 0.
      statement.bindLong(15, (if (entity.synced) 1 else 0).toLong())
      entity.serverRecordId?.let { statement.bindText(16, it) } ?: statement.bindNull(16)
      statement.bindLong(17, entity.updatedAt)
      statement.bindLong(18, entity.syncRetryCount.toLong())
      entity.lastSyncAttemptAt?.let { statement.bindLong(19, it) } ?: statement.bindNull(19)
      entity.lastSyncError?.let { statement.bindText(20, it) } ?: statement.bindNull(20)
    }
  }

  /**
   * Returns the row id SQLite ends up with. For an entity whose id is 0, nullif turns the 0 into
   * NULL so SQLite generates the id.
   */
  public override suspend fun insertAttendance(attendance: AttendanceEntity): Long =
      performSuspending(__db, false, true) {
        __insertAdapterOfAttendanceEntity.insertAndReturnId(it, attendance)
      }

  /**
   * Lists every record, newest recordedAt first, and emits again after each change to
   * attendance_records.
   */
  public override fun observeAttendance(): Flow<List<AttendanceEntity>> {
    val _sql: String = "SELECT * FROM attendance_records ORDER BY recordedAt DESC"
    return createFlow(__db, false, arrayOf("attendance_records")) { observeAttendance(it, _sql) }
  }

  /**
   * Same order as observeAttendance, limited to one studentId.
   */
  public override fun observeAttendanceForUser(studentId: String): Flow<List<AttendanceEntity>> {
    val _sql: String = "SELECT * FROM attendance_records WHERE studentId = ? ORDER BY recordedAt DESC"
    return createFlow(__db, false, arrayOf("attendance_records")) {
      observeAttendanceForUserQuery(it, _sql, studentId)
    }
  }

  /**
   * Sorts by checkInAt, not recordedAt, so a day's list shows the latest check-in first.
   */
  public override fun observeAttendanceForDate(date: String): Flow<List<AttendanceEntity>> {
    val _sql: String = "SELECT * FROM attendance_records WHERE attendanceDate = ? ORDER BY checkInAt DESC"
    return createFlow(__db, false, arrayOf("attendance_records")) {
      observeAttendanceForDate(it, _sql, date)
    }
  }

  /**
   * One-shot read with the same filter and order as observeAttendanceForDate.
   */
  public override suspend fun getAttendanceForDate(date: String): List<AttendanceEntity> {
    val _sql: String = "SELECT * FROM attendance_records WHERE attendanceDate = ? ORDER BY checkInAt DESC"
    return performSuspending(__db, true, false, getAttendanceForDate(_sql, date))
  }

  /**
   * Counts rows, not people. A student with two sessions on one day counts 2 here but 1 in
   * getUniqueUsersForDate.
   */
  public override suspend fun getAttendanceCountForDate(date: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM attendance_records WHERE attendanceDate = ?"
    return performSuspending(__db, true, false) { getAttendanceCountForDate(it, _sql, date) }
  }

  /**
   * COUNT(DISTINCT studentId) counts each student once, however many sessions they have that day.
   */
  public override suspend fun getUniqueUsersForDate(date: String): Int {
    val _sql: String = "SELECT COUNT(DISTINCT studentId) FROM attendance_records WHERE attendanceDate = ?"
    return performSuspending(__db, true, false) { getUniqueUsersForDate(it, _sql, date) }
  }

  /**
   * Counts distinct students for one date and userType, and emits a new count after any change to
   * attendance_records.
   */
  public override fun observeUniqueUsersForDateAndType(date: String, userType: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(DISTINCT studentId) FROM attendance_records WHERE attendanceDate = ? AND userType = ?"
    return createFlow(__db, false, arrayOf("attendance_records")) {
      observeUniqueUsersForDateAndTypeQuery(it, _sql, date, userType)
    }
  }

  /**
   * One-shot form of observeUniqueUsersForDateAndType, using the same SQL.
   */
  public override suspend fun getUniqueUsersForDateAndType(date: String, userType: String): Int {
    val _sql: String = "SELECT COUNT(DISTINCT studentId) FROM attendance_records WHERE attendanceDate = ? AND userType = ?"
    return performSuspending(__db, true, false) {
      getUniqueUsersForDateAndType(it, _sql, date, userType)
    }
  }

  /**
   * Ignores dates entirely. A student seen on three different days counts once.
   */
  public override suspend fun getUniqueUsersAllTime(): Int {
    val _sql: String = "SELECT COUNT(DISTINCT studentId) FROM attendance_records"
    return performSuspending(__db, true, false) { getUniqueUsersAllTime(it, _sql) }
  }

  /**
   * Reads every record once, newest recordedAt first, in the same order as observeAttendance.
   */
  public override suspend fun getAllAttendanceForStorage(): List<AttendanceEntity> {
    val _sql: String = "SELECT * FROM attendance_records ORDER BY recordedAt DESC"
    return performSuspending(__db, true, false) { getAllAttendanceForStorage(it, _sql) }
  }

  /**
   * Closes a session by setting checkOutAt and updatedAt and setting the action to CHECK_OUT. It
   * also resets synced to 0, so the changed row is picked up for upload again. Returns the number
   * of rows changed, which is 0 when no row has that id.
   */
  public override suspend fun updateCheckOut(attendanceId: Long, checkOutAt: Long, updatedAt: Long): Int {
    val _sql: String = "UPDATE attendance_records SET checkOutAt = ?, updatedAt = ?, attendanceAction = 'CHECK_OUT', synced = 0 WHERE id = ?"
    return performSuspending(__db, false, true) {
      updateCheckOutQuery(it, _sql, checkOutAt, updatedAt, attendanceId)
    }
  }

  /**
   * Returns the day's session with the latest checkInAt, whether or not it has been checked out,
   * or null when the student has none that day.
   */
  public override suspend fun findLatestAttendance(studentId: String, date: String): AttendanceEntity? {
    val _sql: String = "SELECT * FROM attendance_records WHERE studentId = ? AND attendanceDate = ? ORDER BY checkInAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { findLatestAttendance(it, _sql, studentId, date) }
  }

  /**
   * Considers only sessions with no check-out. If two are open, checkInAt DESC with LIMIT 1
   * returns the later one.
   */
  public override suspend fun findOpenAttendance(studentId: String, date: String): AttendanceEntity? {
    val _sql: String = "SELECT * FROM attendance_records WHERE studentId = ? AND attendanceDate = ? AND checkOutAt IS NULL ORDER BY checkInAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { findOpenAttendance(it, _sql, studentId, date) }
  }

  /**
   * Returns the student's sessions for the date oldest first, in the order they happened.
   */
  public override suspend fun getSessionsForUserAndDate(studentId: String, date: String): List<AttendanceEntity> {
    val _sql: String = "SELECT * FROM attendance_records WHERE studentId = ? AND attendanceDate = ? ORDER BY checkInAt ASC"
    return performSuspending(__db, true, false) {
      getSessionsForUserAndDate(it, _sql, studentId, date)
    }
  }

  /**
   * Same filter as getAttendanceForDate but in ascending checkInAt order.
   */
  public override suspend fun getAttendanceForDateSync(attendanceDate: String): List<AttendanceEntity> {
    val _sql: String = "SELECT * FROM attendance_records WHERE attendanceDate = ? ORDER BY checkInAt ASC"
    return performSuspending(__db, true, false, getAttendanceForDateSync(_sql, attendanceDate))
  }

  /**
   * Empties attendance_records in one write transaction.
   */
  public override suspend fun deleteAllAttendance() {
    val _sql: String = "DELETE FROM attendance_records"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Runs the DELETE once; the statement returns no rows.
        _stmt.step()
      } finally {
        // Closing in finally releases the statement even when step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows with synced = 0. Those are rows not yet marked synced, plus rows that
   * updateCheckOut or markSyncFailed set back to 0.
   */
  public override suspend fun getPendingSyncCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM attendance_records WHERE synced = 0"
    return performSuspending(__db, true, false, getPendingSyncCount(_sql))
  }

  /**
   * Live version of getPendingSyncCount; it emits a new count after any change to
   * attendance_records.
   */
  public override fun observePendingSyncCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM attendance_records WHERE synced = 0"
    return createFlow(__db, false, arrayOf("attendance_records")) {
      observePendingSyncCountQuery(it, _sql)
    }
  }

  /**
   * Returns every unsynced row with the oldest recordedAt first, so uploads follow the order the
   * records were made.
   */
  public override suspend fun getPendingSyncRecords(): List<AttendanceEntity> {
    val _sql: String = "SELECT * FROM attendance_records WHERE synced = 0 ORDER BY recordedAt ASC"
    return performSuspending(__db, true, false) { getPendingSyncRecords(it, _sql) }
  }

  /**
   * Same order as getPendingSyncRecords but capped at limit. With 50 pending rows and a limit of
   * 20, it returns the 20 oldest.
   */
  public override suspend fun getPendingSyncBatch(limit: Int): List<AttendanceEntity> {
    val _sql: String = "SELECT * FROM attendance_records WHERE synced = 0 ORDER BY recordedAt ASC LIMIT ?"
    return performSuspending(__db, true, false, getPendingSyncBatch(_sql, limit))
  }

  /**
   * Marks the row synced whatever its current state. It stores the server id, which may be null,
   * records the time and clears lastSyncError. syncRetryCount is left unchanged.
   */
  public override suspend fun markSynced(attendanceId: Long, serverRecordId: String?, syncedAt: Long) {
    val _sql: String = "UPDATE attendance_records SET synced = 1, serverRecordId = ?, lastSyncAttemptAt = ?, lastSyncError = NULL WHERE id = ?"
    return performSuspending(__db, false, true) {
      markSynced(it, _sql, serverRecordId, syncedAt, attendanceId)
    }
  }

  /**
   * Marks the row synced only while updatedAt still equals the value that was uploaded. Example: a
   * row uploaded at updatedAt 1000 is then checked out, which sets updatedAt to 1500. The WHERE no
   * longer matches, so the method returns 0 and the row stays synced = 0, to be sent again later.
   */
  public override suspend fun markSyncedIfUnchanged(attendanceId: Long, uploadedUpdatedAt: Long, serverRecordId: String?, syncedAt: Long): Int {
    val _sql: String = "UPDATE attendance_records SET synced = 1, serverRecordId = ?, lastSyncAttemptAt = ?, lastSyncError = NULL WHERE id = ? AND updatedAt = ?"
    return performSuspending(__db, false, true) {
      markSyncedIfUnchanged(it, _sql, serverRecordId, syncedAt, attendanceId, uploadedUpdatedAt)
    }
  }

  /**
   * Keeps the row pending (synced = 0) and records the attempt time and error text. This statement
   * does not change syncRetryCount.
   */
  public override suspend fun markSyncFailed(attendanceId: Long, error: String, attemptedAt: Long) {
    val _sql: String = "UPDATE attendance_records SET synced = 0, lastSyncAttemptAt = ?, lastSyncError = ? WHERE id = ?"
    return performSuspending(__db, false, true) {
      markSyncFailed(it, _sql, attemptedAt, error, attendanceId)
    }
  }
}
