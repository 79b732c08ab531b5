/*
 * Runs a query with no parameters that returns a count, and yields the first column of its first
 * row as an Int. If no row comes back, it returns 0, and the statement is always closed.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ArrayInDataClass")
internal suspend fun observePendingSyncCountQuery(connection: SQLiteConnection, sql: String): Int {
    val statement = connection.prepare(sql)
    try {
        val _result: Int
        if (statement.step()) {
            val _tmp: Int
            _tmp = statement.getLong(0).toInt()
            _result = _tmp
        } else {
            _result = 0
        }
        return _result
    } finally {
        statement.close()
    }
}
