/*
 * Binds userType into a caller-supplied query and returns the first column of the first row as an
 * Int, or 0 when no row is returned.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun getUserCountByTypeFromConnection(
  connection: SQLiteConnection,
  query: String,
  userType: String,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    // Parameter positions start at 1, so userType fills the query's first placeholder.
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
