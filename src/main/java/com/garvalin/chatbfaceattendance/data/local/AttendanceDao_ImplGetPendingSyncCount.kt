/*
 * Returns a suspend lambda that prepares _sql on the given connection, reads one integer from its
 * first row and closes the statement in finally.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs [_sql] and returns the first column of its first row as an Int, or 0 when there is no row. */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "DEPRECATION", "NAME_SHADOWING")
internal fun getPendingSyncCount(_sql: String): suspend (SQLiteConnection) -> Int = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // Column 0 is read as a 64-bit value and narrowed to Int.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
}
