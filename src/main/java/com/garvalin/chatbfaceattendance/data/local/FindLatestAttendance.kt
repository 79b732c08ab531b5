/*
 * Prepares a caller-supplied query, binds a student id and a date as its two parameters, and maps
 * the first returned row into an AttendanceEntity, or returns null when no row comes back. All
 * column positions are resolved by name before stepping, so the query must select each entity
 * column under these exact names. The row is then read field by field, with null checks only on
 * the optional columns, and the statement is closed on every path.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public fun findLatestAttendance(
  _connection: SQLiteConnection,
  sql: String,
  studentId: String,
  date: String,
): AttendanceEntity? {
  // The try/finally below closes the statement even when binding, column lookup or row reading
  // throws.
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // Placeholders are numbered from 1, so the first receives studentId and the second receives
    // date. A query with them in the other order would match swapped values.
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, studentId)
    _argIndex = 2
    _stmt.bindText(_argIndex, date)
    // A query that lacks any of these columns throws here, before a row is read, instead of
    // yielding a partly filled entity.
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
      // The value is narrowed to single precision, so a stored 0.123456789 comes back as roughly
      // 0.12345679.
      _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
      val _tmpMatchedPose: String
      _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
      val _tmpSynced: Boolean
      val _tmp: Int
      // Any non-zero integer counts as synced, so 1 and 2 both give true and only 0 gives false.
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
      // toInt keeps only the low 32 bits of the stored 64-bit value, so counts beyond
      // Int.MAX_VALUE would wrap.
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
      // Arguments are positional. Swapping two same-typed values, such as studentId and userId,
      // would still compile but would put the data in the wrong fields.
      _result = AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
    } else {
      _result = null
    }
    return _result
  } finally {
    _stmt.close()
  }
}
