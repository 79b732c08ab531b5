/*
 * Binds a date to the first placeholder and a user type to the second, then returns the first
 * column of the first row as an Int count, or 0 when no row is returned.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ArrayInDataClass")
internal suspend fun observeUniqueUsersForDateAndTypeQuery(
    connection: SQLiteConnection,
    sql: String,
    date: String,
    userType: String,
): Int {
    val statement = connection.prepare(sql)
    try {
        var _argIndex = 1
        statement.bindText(_argIndex, date)
        _argIndex = 2
        statement.bindText(_argIndex, userType)
        val _result: Int
        if (statement.step()) {
            val _tmp: Int
            // toInt keeps only the low 32 bits of the Long, so a count above Int.MAX_VALUE would
            // wrap.
            _tmp = statement.getLong(0).toInt()
            _result = _tmp
        } else {
            _result = 0
        }
        return _result
    } finally {
        // Closing here also covers a failed bind.
        statement.close()
    }
}
