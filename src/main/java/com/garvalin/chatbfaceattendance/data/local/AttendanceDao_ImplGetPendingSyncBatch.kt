/*
 * Produces a suspend lambda that fetches up to limit attendance rows and maps each to an
 * AttendanceEntity. Nothing touches the database until the lambda is invoked with a
 * SQLiteConnection; then it prepares _sql, binds the limit, finds the column positions, walks the
 * rows in the order the query returns them and closes the statement in finally. How many rows come
 * back, and which ones, is up to the SQL text; this code maps whatever rows it receives.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs [_sql] with [limit] bound to its first argument and maps every row to an [AttendanceEntity]. */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "DEPRECATION", "NAME_SHADOWING")
internal fun getPendingSyncBatch(_sql: String, limit: Int): suspend (SQLiteConnection) -> List<AttendanceEntity> = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The limit is bound to the first placeholder, which SQLite numbers from 1.
      var _argIndex: Int = 1
      // The Int is widened to Long for bindLong, so a limit of 50 binds exactly 50 with no loss.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Every column is found by name before the first step(); if the query omits any of these
      // twenty names, getColumnIndexOrThrow throws and no rows are read.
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
      // The loop ends when step() reports no more rows; a query with nothing pending returns an
      // empty list.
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
        // NULL is checked only for checkOutAt, serverRecordId, lastSyncAttemptAt and
        // lastSyncError, which become Kotlin null; the remaining columns are read with no NULL
        // check.
        val _tmpCheckOutAt: Long?
        if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
          _tmpCheckOutAt = null
        } else {
          _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
        }
        val _tmpAttendanceAction: String
        _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
        val _tmpSimilarity: Float
        // Narrowing the stored double to Float rounds it, for example 0.9 to about 0.8999999761.
        _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
        val _tmpMatchedPose: String
        _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
        val _tmpSynced: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
        // 0 means not synced and any other integer means synced.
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
        // toInt() keeps the low 32 bits of the stored 64-bit count.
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
        // The constructor call relies on argument position, so any reorder of AttendanceEntity
        // parameters must be matched here.
        _item = AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
        _result.add(_item)
      }
      _result
    } finally {
      // The statement is closed even if binding, a lookup or a row read throws.
      _stmt.close()
    }
}
