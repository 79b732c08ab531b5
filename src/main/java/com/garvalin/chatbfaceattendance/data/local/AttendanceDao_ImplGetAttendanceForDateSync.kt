/*
 * Makes a reusable query, keyed by attendanceDate, that yields every matching row as an
 * AttendanceEntity. Calling this function only captures the SQL and the date; the work happens
 * when the returned suspend lambda gets a SQLiteConnection. At that point the statement is
 * prepared, the date is bound, the column positions are found by name and the rows are mapped one
 * by one into a list. The statement is opened and closed inside each run, so nothing is shared
 * between runs.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs [_sql] with [attendanceDate] bound to its first argument and maps every row to an [AttendanceEntity]. */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "DEPRECATION", "NAME_SHADOWING")
internal fun getAttendanceForDateSync(_sql: String, attendanceDate: String): suspend (SQLiteConnection) -> List<AttendanceEntity> = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Bind indexes start at 1 in SQLite; attendanceDate goes into the first placeholder of _sql
      // as text.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, attendanceDate)
      // Looking each column up by name, rather than trusting a fixed order, lets the SELECT list
      // columns in any order, but every named column must be present or the lookup throws before
      // the loop starts.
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
      // step() returns true while a row is available; with no matching rows the loop body never
      // runs and the result is an empty list, not null.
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
        // checkOutAt may be NULL, so it is tested first; the same guard covers serverRecordId,
        // lastSyncAttemptAt and lastSyncError, while the other columns have no such test.
        val _tmpCheckOutAt: Long?
        if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
          _tmpCheckOutAt = null
        } else {
          _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
        }
        val _tmpAttendanceAction: String
        _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
        val _tmpSimilarity: Float
        // SQLite hands the value back as a double, which is narrowed to Float and can lose
        // precision: 0.9 becomes about 0.8999999761.
        _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
        val _tmpMatchedPose: String
        _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
        val _tmpSynced: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
        // Any nonzero integer counts as synced; only 0 gives false.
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
        // The count is read as a Long and cut to Int with toInt(), which keeps the low 32 bits.
        _tmpSyncRetryCount = _stmt.getLong(_columnIndexOfSyncRetryCount).toInt()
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
        // The twenty values are passed by position, so this call and the AttendanceEntity
        // constructor must list them in the same order.
        _item = AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
        _result.add(_item)
      }
      _result
    } finally {
      // The finally block closes the statement whether the loop finishes or a read throws.
      _stmt.close()
    }
}
