/*
 * Binds the check-out time, update time and attendance id to placeholders one, two and three in
 * that order, runs the statement with a single step, and returns the number of rows changed.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ArrayInDataClass")
internal suspend fun updateCheckOutQuery(
    connection: SQLiteConnection,
    sql: String,
    checkOutAt: Long,
    updatedAt: Long,
    attendanceId: Long,
): Int {
    val statement = connection.prepare(sql)
    try {
        var _argIndex = 1
        statement.bindLong(_argIndex, checkOutAt)
        _argIndex = 2
        statement.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        statement.bindLong(_argIndex, attendanceId)
        statement.step()
        // The count is read from the same connection right after step, so it reflects this
        // statement; a result of 0 means no row matched.
        return getTotalChangedRows(connection)
    } finally {
        statement.close()
    }
}
