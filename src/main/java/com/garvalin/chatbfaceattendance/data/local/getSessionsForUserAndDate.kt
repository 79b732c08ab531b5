/*
 * Runs a caller-supplied query on an open SQLite connection with two bound text arguments, a
 * student id and a date, and maps every result row to an AttendanceEntity. Row mapping matches
 * getPendingSyncRecords: column positions are resolved by name once, nullable columns are checked
 * with isNull, and the statement is closed in finally. The caller's SQL must have exactly two
 * placeholders, and the first must take the student id. No matching rows gives an empty list.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public suspend fun getSessionsForUserAndDate(
  _connection: SQLiteConnection,
  _sql: String,
  studentId: String,
  date: String,
): List<AttendanceEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // SQLite placeholder indexes start at 1, not 0.
    var _argIndex: Int = 1
    // studentId always fills placeholder 1 and date fills placeholder 2, so a query that lists
    // date first would compare each value against the wrong column and quietly match the wrong
    // rows.
    _stmt.bindText(_argIndex, studentId)
    _argIndex = 2
    _stmt.bindText(_argIndex, date)
    // The columns are resolved after binding but before the first step, so a missing column throws
    // before any row is read.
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
    // The loop runs once per matching row; if no row matches, step() returns false at once and the
    // method returns an empty list.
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
      // A NULL checkOutAt is kept as null rather than being read as 0.
      val _tmpCheckOutAt: Long?
      if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
        _tmpCheckOutAt = null
      } else {
        _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
      }
      val _tmpAttendanceAction: String
      _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
      val _tmpSimilarity: Float
      // REAL is read as double and narrowed to Float, e.g. 0.91234567891 becomes about 0.9123457.
      _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
      val _tmpMatchedPose: String
      _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
      val _tmpSynced: Boolean
      val _tmp: Int
      // Any nonzero stored value becomes true; only 0 gives false.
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
      // toInt truncates the Long, so a count above Int.MAX_VALUE would wrap.
      _tmpSyncRetryCount = _stmt.getLong(_columnIndexOfSyncRetryCount).toInt()
      val _tmpLastSyncAttemptAt: Long?
      if (_stmt.isNull(_columnIndexOfLastSyncAttemptAt)) {
        _tmpLastSyncAttemptAt = null
      } else {
        _tmpLastSyncAttemptAt = _stmt.getLong(_columnIndexOfLastSyncAttemptAt)
      }
      // lastSyncError, lastSyncAttemptAt and serverRecordId are nullable, so each is checked with
      // isNull before it is read.
      val _tmpLastSyncError: String?
      if (_stmt.isNull(_columnIndexOfLastSyncError)) {
        _tmpLastSyncError = null
      } else {
        _tmpLastSyncError = _stmt.getText(_columnIndexOfLastSyncError)
      }
      // The arguments follow AttendanceEntity's constructor order by position; reordering that
      // constructor needs a matching change here.
      _item =
          AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
      _result.add(_item)
    }
    return _result
  } finally {
    // The statement is released even if a bind, a lookup or a getter throws.
    _stmt.close()
  }
}
