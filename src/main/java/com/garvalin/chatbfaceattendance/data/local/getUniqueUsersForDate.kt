/*
 * Binds one date argument to placeholder 1, then returns column 0 of the first row as an Int, or 0
 * if no row comes back.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun getUniqueUsersForDate(_connection: SQLiteConnection, _sql: String, date: String):
    Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, date)
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
      // toInt truncates the Long; a count above Int.MAX_VALUE would wrap.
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
