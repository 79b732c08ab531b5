/*
 * Binds a nullable server record id, a sync time and an attendance row id to parameters 1 to 3 of
 * the given update, steps it once, and always closes the statement.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun markSynced(
    connection: SQLiteConnection,
    sql: String,
    serverRecordId: String?,
    syncedAt: Long,
    attendanceId: Long
) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        // A null id is bound as SQL NULL, not as text.
        if (serverRecordId == null) {
            _stmt.bindNull(_argIndex)
        } else {
            _stmt.bindText(_argIndex, serverRecordId)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, syncedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, attendanceId)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
