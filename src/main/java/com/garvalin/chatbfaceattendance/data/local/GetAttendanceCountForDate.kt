/*
 * Runs a caller-supplied query with the date bound to its single placeholder and returns the first
 * column of the first row as an Int, or 0 when no row comes back.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public fun getAttendanceCountForDate(
  _connection: SQLiteConnection,
  sql: String,
  date: String,
): Int {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, date)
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
