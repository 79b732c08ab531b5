/*
 * Runs a caller-supplied query with no bound parameters and maps every row it returns into an
 * AttendanceEntity, collecting them in a list in the order the query yields them. Column positions
 * are resolved by name once, outside the loop, and reused for each row. Each iteration then reads
 * the same twenty fields, with isNull guards on the four optional ones. The statement is closed in
 * a finally block, and an empty result produces an empty list rather than null.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public fun getAllAttendanceForStorage(_connection: SQLiteConnection, sql: String): List<AttendanceEntity> {
  // Nothing is bound before stepping, so this function returns every row the SQL selects without
  // filtering any of them.
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // The indices are looked up once before the loop, so a missing column throws before any row is
    // read, and each row only costs the typed getters.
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
    // The list starts empty. If step() returns false at once, this empty list is what the caller
    // receives.
    val _result: MutableList<AttendanceEntity> = mutableListOf()
    // Each step() advances to the next row until the result is exhausted, so the whole result set
    // is held in memory at once. For example, 500 stored rows yield a 500-element list.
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
      val _tmpCheckOutAt: Long?
      if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
        _tmpCheckOutAt = null
      } else {
        _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
      }
      val _tmpAttendanceAction: String
      _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
      val _tmpSimilarity: Float
      // The value is stored as a double but kept as a Float, so each entity's similarity has only
      // single precision.
      _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
      val _tmpMatchedPose: String
      _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
      val _tmpSynced: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
      // Non-zero means synced: a stored 1 becomes true and a stored 0 becomes false.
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
      // toInt narrows the stored count to its low 32 bits.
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
      // Each row gets its own entity, built from positional arguments in constructor order.
      _item = AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
      // Rows are appended in step order, so the list preserves the query's ordering.
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}
