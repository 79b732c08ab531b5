/*
 * Runs a single-value query with no arguments and returns column 0 of the first row as an Int, or
 * 0 when the statement yields no row.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun getUniqueUsersAllTime(_connection: SQLiteConnection, _sql: String): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
      // Any rows after the first are ignored.
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp
    } else {
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}
