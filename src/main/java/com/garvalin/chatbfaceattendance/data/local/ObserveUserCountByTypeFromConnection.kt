/*
 * Binds userType into the given query and returns the Int in the first column of its first row, or
 * 0 if the query yields no row. It reads a single value once and closes the statement before
 * returning.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun observeUserCountByTypeFromConnection(
  connection: SQLiteConnection,
  query: String,
  userType: String,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    // Index 1 targets the query's first placeholder, since SQLite parameters are numbered from 1.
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
