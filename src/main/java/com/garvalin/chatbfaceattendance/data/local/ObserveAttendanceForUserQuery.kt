/*
 * Runs a query bound to one student id and turns every result row into an AttendanceEntity, in the
 * order the statement returns rows. Column positions are looked up by name once, before any row is
 * read, so the SQL may select the twenty columns in any order, but each one must be present.
 * Nullable columns are tested with isNull before they are read, and the others are read directly.
 * The caller owns the connection and the SQL text, and the prepared statement is closed in every
 * case, including when binding, column lookup or row mapping throws.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ArrayInDataClass")
internal suspend fun observeAttendanceForUserQuery(
    connection: SQLiteConnection,
    sql: String,
    studentId: String,
): List<AttendanceEntity> {
    // Prepared before the try block: if prepare itself throws, there is no statement to close.
    val statement = connection.prepare(sql)
    try {
        var _argIndex = 1
        // SQLite parameters are 1-based, so studentId fills the first placeholder in the SQL.
        statement.bindText(_argIndex, studentId)
        // getColumnIndexOrThrow maps a column name to its position and throws if the name is
        // absent, so a missing column fails before any row is read rather than partway through the
        // list.
        val _columnIndexOfId = getColumnIndexOrThrow(statement, "id")
        val _columnIndexOfDeviceRecordId = getColumnIndexOrThrow(statement, "deviceRecordId")
        val _columnIndexOfStudentId = getColumnIndexOrThrow(statement, "studentId")
        val _columnIndexOfStudentName = getColumnIndexOrThrow(statement, "studentName")
        val _columnIndexOfUserType = getColumnIndexOrThrow(statement, "userType")
        val _columnIndexOfUserId = getColumnIndexOrThrow(statement, "userId")
        val _columnIndexOfUserName = getColumnIndexOrThrow(statement, "userName")
        val _columnIndexOfAttendanceDate = getColumnIndexOrThrow(statement, "attendanceDate")
        val _columnIndexOfRecordedAt = getColumnIndexOrThrow(statement, "recordedAt")
        val _columnIndexOfCheckInAt = getColumnIndexOrThrow(statement, "checkInAt")
        val _columnIndexOfCheckOutAt = getColumnIndexOrThrow(statement, "checkOutAt")
        val _columnIndexOfAttendanceAction = getColumnIndexOrThrow(statement, "attendanceAction")
        val _columnIndexOfSimilarity = getColumnIndexOrThrow(statement, "similarity")
        val _columnIndexOfMatchedPose = getColumnIndexOrThrow(statement, "matchedPose")
        val _columnIndexOfSynced = getColumnIndexOrThrow(statement, "synced")
        val _columnIndexOfServerRecordId = getColumnIndexOrThrow(statement, "serverRecordId")
        val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(statement, "updatedAt")
        val _columnIndexOfSyncRetryCount = getColumnIndexOrThrow(statement, "syncRetryCount")
        val _columnIndexOfLastSyncAttemptAt = getColumnIndexOrThrow(statement, "lastSyncAttemptAt")
        val _columnIndexOfLastSyncError = getColumnIndexOrThrow(statement, "lastSyncError")
        // A query that matches nothing returns an empty list, not null.
        val _result = mutableListOf<AttendanceEntity>()
        // step() moves to the next row and returns false once rows run out, which ends the loop.
        while (statement.step()) {
            val _item: AttendanceEntity
            val _tmpId: Long
            _tmpId = statement.getLong(_columnIndexOfId)
            val _tmpDeviceRecordId: String
            _tmpDeviceRecordId = statement.getText(_columnIndexOfDeviceRecordId)
            val _tmpStudentId: String
            _tmpStudentId = statement.getText(_columnIndexOfStudentId)
            val _tmpStudentName: String
            _tmpStudentName = statement.getText(_columnIndexOfStudentName)
            val _tmpUserType: String
            _tmpUserType = statement.getText(_columnIndexOfUserType)
            val _tmpUserId: String
            _tmpUserId = statement.getText(_columnIndexOfUserId)
            val _tmpUserName: String
            _tmpUserName = statement.getText(_columnIndexOfUserName)
            val _tmpAttendanceDate: String
            _tmpAttendanceDate = statement.getText(_columnIndexOfAttendanceDate)
            val _tmpRecordedAt: Long
            _tmpRecordedAt = statement.getLong(_columnIndexOfRecordedAt)
            val _tmpCheckInAt: Long
            _tmpCheckInAt = statement.getLong(_columnIndexOfCheckInAt)
            // checkOutAt can be NULL, for example before a check-out is recorded. Testing isNull
            // first turns a NULL into Kotlin null instead of reading it as a number.
            val _tmpCheckOutAt: Long?
            if (statement.isNull(_columnIndexOfCheckOutAt)) {
                _tmpCheckOutAt = null
            } else {
                _tmpCheckOutAt = statement.getLong(_columnIndexOfCheckOutAt)
            }
            val _tmpAttendanceAction: String
            _tmpAttendanceAction = statement.getText(_columnIndexOfAttendanceAction)
            val _tmpSimilarity: Float
            // The stored REAL is read as a Double and narrowed to Float, so digits beyond float
            // precision are dropped; for example, 0.87654321 becomes about 0.8765432.
            _tmpSimilarity = statement.getDouble(_columnIndexOfSimilarity).toFloat()
            val _tmpMatchedPose: String
            _tmpMatchedPose = statement.getText(_columnIndexOfMatchedPose)
            val _tmpSynced: Boolean
            val _tmp: Int
            // The boolean is stored as an integer, and any nonzero value counts as true: 1 or 2
            // give true, and only 0 gives false.
            _tmp = statement.getLong(_columnIndexOfSynced).toInt()
            _tmpSynced = _tmp != 0
            val _tmpServerRecordId: String?
            if (statement.isNull(_columnIndexOfServerRecordId)) {
                _tmpServerRecordId = null
            } else {
                _tmpServerRecordId = statement.getText(_columnIndexOfServerRecordId)
            }
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = statement.getLong(_columnIndexOfUpdatedAt)
            val _tmpSyncRetryCount: Int
            // toInt keeps only the low 32 bits, so a stored count above Int.MAX_VALUE would wrap
            // to a different number.
            _tmpSyncRetryCount = statement.getLong(_columnIndexOfSyncRetryCount).toInt()
            val _tmpLastSyncAttemptAt: Long?
            if (statement.isNull(_columnIndexOfLastSyncAttemptAt)) {
                _tmpLastSyncAttemptAt = null
            } else {
                _tmpLastSyncAttemptAt = statement.getLong(_columnIndexOfLastSyncAttemptAt)
            }
            val _tmpLastSyncError: String?
            if (statement.isNull(_columnIndexOfLastSyncError)) {
                _tmpLastSyncError = null
            } else {
                _tmpLastSyncError = statement.getText(_columnIndexOfLastSyncError)
            }
            // Arguments are positional, so their order must match AttendanceEntity's constructor
            // order. Swapping two same-typed parameters there, such as two Strings or two Longs,
            // would compile but silently put values into the wrong fields.
            _item =
                AttendanceEntity(_tmpId,_tmpDeviceRecordId,_tmpStudentId,_tmpStudentName,_tmpUserType,_tmpUserId,_tmpUserName,_tmpAttendanceDate,_tmpRecordedAt,_tmpCheckInAt,_tmpCheckOutAt,_tmpAttendanceAction,_tmpSimilarity,_tmpMatchedPose,_tmpSynced,_tmpServerRecordId,_tmpUpdatedAt,_tmpSyncRetryCount,_tmpLastSyncAttemptAt,_tmpLastSyncError)
            _result.add(_item)
        }
        return _result
    } finally {
        statement.close()
    }
}
