/*
 * Builds a deferred lookup for one attendance date: the returned suspend lambda runs nothing until
 * a caller passes it an open SQLiteConnection. Each call prepares the statement, binds the date,
 * finds every column position by name, then steps through the rows and turns each into an
 * AttendanceEntity, kept in query order. The statement lives only for that call and is closed in
 * finally, so the lambda can be run again on any connection.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs [_sql] with [date] bound to its first argument and maps every row to an [AttendanceEntity]. */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "DEPRECATION", "NAME_SHADOWING")
internal fun getAttendanceForDate(_sql: String, date: String): suspend (SQLiteConnection) -> List<AttendanceEntity> = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite numbers bind parameters from 1, so the date fills the first placeholder in _sql and
      // is bound as text.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, date)
      // Column positions are found by name once, before the loop, so each row read is a plain
      // index lookup; the query must return all twenty of these columns, and a missing one throws
      // here before any row is read.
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
      // Each step() moves to the next row and returns false after the last one, so an empty result
      // ends the loop at once and yields an empty list.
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
        // Only checkOutAt, serverRecordId, lastSyncAttemptAt and lastSyncError are tested for NULL
        // and mapped to Kotlin null; every other column is read straight into a non-null value.
        val _tmpCheckOutAt: Long?
        if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
          _tmpCheckOutAt = null
        } else {
          _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
        }
        val _tmpAttendanceAction: String
        _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
        val _tmpSimilarity: Float
        // The value is read as a double and narrowed to Float, so a stored 0.9 comes back as about
        // 0.8999999761.
        _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
        val _tmpMatchedPose: String
        _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
        val _tmpSynced: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
        // The flag is stored as an integer: 0 maps to false and any other value, 1 or even 5, maps
        // to true.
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
        // Arguments are positional, so their order must match the AttendanceEntity constructor;
        // swapping two same-typed parameters there, such as studentId and userId, would still
        // compile but fill the wrong fields.
        _item = AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
        _result.add(_item)
      }
      _result
    } finally {
      // Closing in finally frees the statement even when a column lookup, a read or the
      // constructor throws.
      _stmt.close()
    }
}
