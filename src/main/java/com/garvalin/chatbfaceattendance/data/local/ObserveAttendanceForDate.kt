/*
 * Maps the rows of a one-parameter query into AttendanceEntity objects, binding the date string to
 * parameter 1 before any row is read. The row mapping is the same as in observeAttendance,
 * including field order and null handling, so a schema change must be made in both. The statement
 * is closed in a finally block on success or failure.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * date is bound verbatim as text; no formatting or parsing happens here.
 */
internal suspend fun observeAttendanceForDate(
    connection: SQLiteConnection,
    sql: String,
    date: String
): List<AttendanceEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        // Binding must happen before the first step. SQLite parameters are 1-based, so index 1 is
        // the first placeholder.
        _stmt.bindText(_argIndex, date)
        // Positions are resolved by name, so the SQL may list columns in any order, but a missing
        // one throws here.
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
        // Stays empty when the query matches nothing, which gives the caller an empty list.
        val _result: MutableList<AttendanceEntity> = mutableListOf()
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
            // This column is nullable; without the isNull check, a NULL would read back as 0
            // instead of null.
            val _tmpCheckOutAt: Long?
            if (_stmt.isNull(_columnIndexOfCheckOutAt)) {
                _tmpCheckOutAt = null
            } else {
                _tmpCheckOutAt = _stmt.getLong(_columnIndexOfCheckOutAt)
            }
            val _tmpAttendanceAction: String
            _tmpAttendanceAction = _stmt.getText(_columnIndexOfAttendanceAction)
            val _tmpSimilarity: Float
            // The stored double is narrowed to the entity's Float.
            _tmpSimilarity = _stmt.getDouble(_columnIndexOfSimilarity).toFloat()
            val _tmpMatchedPose: String
            _tmpMatchedPose = _stmt.getText(_columnIndexOfMatchedPose)
            val _tmpSynced: Boolean
            val _tmp: Int
            // This is an integer flag: 0 is false and every other value is true.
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
            // The Long is narrowed to Int, so out-of-range counts would wrap.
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
            // The constructor call is positional, so keep the argument order in step with
            // AttendanceEntity's parameters.
            _item =
                AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}
