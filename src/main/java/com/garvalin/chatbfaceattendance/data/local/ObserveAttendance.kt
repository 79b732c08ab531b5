/*
 * Runs a query with no parameters and maps every result row into an AttendanceEntity, in the order
 * the query returns them. Column positions are looked up by name once. Each row is then read field
 * by field, with NULL checks only on the four optional columns. The prepared statement is closed
 * whether mapping succeeds or throws.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * The caller supplies both the open connection and the SQL, which must select every column named
 * below, in any order.
 */
internal suspend fun observeAttendance(connection: SQLiteConnection, sql: String): List<AttendanceEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // Index lookup happens once before stepping, so a missing column fails at once with an
        // exception instead of partway through the rows.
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
        // Stays empty when the query returns no rows, so callers get an empty list, never null.
        val _result: MutableList<AttendanceEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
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
            // isNull is checked first because SQLite's integer getter returns 0 for NULL, which
            // would turn a missing check-out into time zero.
            val _tmpCheckOutAt: Long?
            if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
                _tmpCheckOutAt = null
            } else {
                _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
            }
            val _tmpAttendanceAction: String
            _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
            val _tmpSimilarity: Float
            // SQLite stores this as a double, and narrowing it to Float can lose precision; for
            // example, 0.123456789 becomes about 0.12345679.
            _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
            val _tmpMatchedPose: String
            _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
            val _tmpSynced: Boolean
            val _tmp: Int
            // The Boolean is stored as an integer: 0 maps to false and any other value, such as 1
            // or 2, maps to true.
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
            // The value is narrowed from Long to Int, so values outside Int range would wrap.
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
            // Arguments are positional, so their order must match AttendanceEntity's constructor
            // exactly. Reordering either side silently swaps same-typed fields such as studentId
            // and userId.
            _item =
                AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}
