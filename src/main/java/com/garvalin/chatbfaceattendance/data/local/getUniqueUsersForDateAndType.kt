/*
 * Binds a date to placeholder 1 and a user type to placeholder 2, then returns column 0 of the
 * first result row as an Int, or 0 when there is none.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun getUniqueUsersForDateAndType(
  _connection: SQLiteConnection,
  _sql: String,
  date: String,
  userType: String,
): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, date)
    _argIndex = 2
    // The query must expect the date first and the user type second.
    _stmt.bindText(_argIndex, userType)
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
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
