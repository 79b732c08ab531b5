/*
 * Runs a caller-supplied query on an open SQLite connection and turns every result row into an
 * AttendanceEntity, in the order the statement yields the rows. Each column position is looked up
 * by name once, before any row is read, so the query may list its columns in any order but must
 * include all twenty names. The statement is prepared and closed here, while the connection stays
 * owned by the caller. A query that matches nothing returns an empty list.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public suspend fun getPendingSyncRecords(_connection: SQLiteConnection, _sql: String): List<AttendanceEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // getColumnIndexOrThrow throws if the result set lacks a column with this exact name, so
    // renaming a column breaks this method before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfDeviceRecordId: Int = getColumnIndexOrThrow(_stmt, "deviceRecordId")
    val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
    val _columnIndexOfStudentName: Int = getColumnIndexOrThrow(_stmt, "studentName")
    val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "userType")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
    val _columnIndexOfAttendanceDate: Int = getColumnIndexOrThrow(_stmt, "attendanceDate")
    val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recordedAt")
    val _columnIndexOfCheckInAt: Int = getColumnIndexOrThrow(_stmt, "checkInAt")
    val _columnIndexOfCheckOutAt: Int = getColumnIndexOrThrow(_stmt, "checkOutAt")
    val _columnIndexOfAttendanceAction: Int = getColumnIndexOrThrow(_stmt, "attendanceAction")
    val _columnIndexOfSimilarity: Int = getColumnIndexOrThrow(_stmt, "similarity")
    val _columnIndexOfMatchedPose: Int = getColumnIndexOrThrow(_stmt, "matchedPose")
    val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
    val _columnIndexOfServerRecordId: Int = getColumnIndexOrThrow(_stmt, "serverRecordId")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfSyncRetryCount: Int = getColumnIndexOrThrow(_stmt, "syncRetryCount")
    val _columnIndexOfLastSyncAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncAttemptAt")
    val _columnIndexOfLastSyncError: Int = getColumnIndexOrThrow(_stmt, "lastSyncError")
    val _result: MutableList<AttendanceEntity> = mutableListOf()
    // Each step() moves to the next row and returns false after the last one; the getters below
    // read only the current row.
    while (_stmt.step()) {
      val _item: AttendanceEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpDeviceRecordId: String
      _tmpDeviceRecordId = _stmt.getText(_columnIndexOfDeviceRecordId)
      val _tmpStudentId: String
      _tmpStudentId = _stmt.getText(_columnIndexOfStudentId)
      val _tmpStudentName: String
      _tmpStudentName = _stmt.getText(_columnIndexOfStudentName)
      val _tmpUserType: String
      _tmpUserType = _stmt.getText(_columnIndexOfUserType)
      val _tmpUserId: String
      _tmpUserId = _stmt.getText(_columnIndexOfUserId)
      val _tmpUserName: String
      _tmpUserName = _stmt.getText(_columnIndexOfUserName)
      val _tmpAttendanceDate: String
      _tmpAttendanceDate = _stmt.getText(_columnIndexOfAttendanceDate)
      val _tmpRecordedAt: Long
      _tmpRecordedAt = _stmt.getLong(_columnIndexOfRecordedAt)
      val _tmpCheckInAt: Long
      _tmpCheckInAt = _stmt.getLong(_columnIndexOfCheckInAt)
      // checkOutAt may be NULL, so isNull is checked before getLong; otherwise SQLite would read
      // NULL as the number 0 instead of keeping it null.
      val _tmpCheckOutAt: Long?
      if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
        _tmpCheckOutAt = null
      } else {
        _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
      }
      val _tmpAttendanceAction: String
      _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
      val _tmpSimilarity: Float
      // The column is read as a double and narrowed to Float, so some precision is lost, e.g.
      // 0.8734567891 becomes about 0.8734568.
      _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
      val _tmpMatchedPose: String
      _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
      val _tmpSynced: Boolean
      val _tmp: Int
      // synced is stored as an integer; any nonzero value maps to true, so 1 or 2 gives true and
      // only 0 gives false.
      _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
      _tmpSynced = _tmp != 0
      val _tmpServerRecordId: String?
      if (_stmt.isNull(_columnIndexOfServerRecordId)) {
        _tmpServerRecordId = null
      } else {
        _tmpServerRecordId = _stmt.getText(_columnIndexOfServerRecordId)
      }
      val _tmpUpdatedAt: Long
      _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
      val _tmpSyncRetryCount: Int
      // The count is read as a Long and truncated with toInt, so a value above Int.MAX_VALUE would
      // wrap to a negative number.
      _tmpSyncRetryCount = _stmt.getLong(_columnIndexOfSyncRetryCount).toInt()
      // Three nullable columns (lastSyncAttemptAt, lastSyncError, and serverRecordId above) use
      // the same isNull check, so a missing value reaches the entity as null.
      val _tmpLastSyncAttemptAt: Long?
      if (_stmt.isNull(_columnIndexOfLastSyncAttemptAt)) {
        _tmpLastSyncAttemptAt = null
      } else {
        _tmpLastSyncAttemptAt = _stmt.getLong(_columnIndexOfLastSyncAttemptAt)
      }
      val _tmpLastSyncError: String?
      if (_stmt.isNull(_columnIndexOfLastSyncError)) {
        _tmpLastSyncError = null
      } else {
        _tmpLastSyncError = _stmt.getText(_columnIndexOfLastSyncError)
      }
      // The arguments are positional and must follow AttendanceEntity's constructor order exactly;
      // two adjacent Long or String fields swapped here would still compile but would hold each
      // other's values.
      _item =
          AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
      _result.add(_item)
    }
    return _result
  } finally {
    // Closing in finally releases the statement even when a column lookup or a getter throws
    // part-way through the rows.
    _stmt.close()
  }
}
