/*
 * Works like markSynced but binds uploadedUpdatedAt as a fourth parameter and returns how many
 * rows changed, so the caller can tell whether any row matched the bound values.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

// Returns the number of rows the update changed.
internal suspend fun markSyncedIfUnchanged(
    connection: SQLiteConnection,
    sql: String,
    serverRecordId: String?,
    syncedAt: Long,
    attendanceId: Long,
    uploadedUpdatedAt: Long
): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        if (serverRecordId == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindText(_argIndex, serverRecordId)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, syncedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, attendanceId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, uploadedUpdatedAt)
        _stmt.step()
        // This count is read right after step on the same connection, before any other statement
        // runs on it; 0 means no row matched.
        return getTotalChangedRows(connection)
    } finally {
        _stmt.close()
    }
}
