/*
 * Executes a query handed in by the caller, with a student id and a date as its two bound
 * parameters, and returns the first row as an AttendanceEntity, or null if the result is empty.
 * Names are resolved to column positions once, and only the first row is consumed. Four nullable
 * columns are guarded with isNull, and the statement is released in a finally block. Whether a row
 * counts as open is decided only by the supplied SQL; nothing here compares checkOutAt or any
 * other field.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public fun findOpenAttendance(
  _connection: SQLiteConnection,
  sql: String,
  studentId: String,
  date: String,
): AttendanceEntity? {
  // Because closing happens in the finally block below, the statement is released whether the
  // function returns an entity, returns null or throws.
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // Index 1 takes studentId and index 2 takes date, following SQLite's 1-based placeholder
    // numbering. The SQL must list its placeholders in that order.
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, studentId)
    _argIndex = 2
    _stmt.bindText(_argIndex, date)
    // getColumnIndexOrThrow fails fast when a name is absent from the result set. Renaming an
    // entity column therefore requires the query's select list to change with it.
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
    val _result: AttendanceEntity?
    if (_stmt.step()) {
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
      val _tmpCheckOutAt: Long?
      if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
        _tmpCheckOutAt = null
      } else {
        _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
      }
      val _tmpAttendanceAction: String
      _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
      val _tmpSimilarity: Float
      _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
      val _tmpMatchedPose: String
      _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
      val _tmpSynced: Boolean
      val _tmp: Int
      // This is an integer-to-Boolean conversion: 0 becomes false, and every other value, positive
      // or negative, becomes true.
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
      // The retry counter is read as a 64-bit integer and cut to Int here, which keeps only its
      // low 32 bits.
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
      // Construction is positional, so the twenty values must stay in the entity constructor's
      // parameter order.
      _result = AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
    } else {
      _result = null
    }
    return _result
  } finally {
    _stmt.close()
  }
}
