/*
 * Binds studentId into the given query and reports whether the first column of its first row is
 * nonzero; no row at all yields false.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun studentExistsFromConnection(
  connection: SQLiteConnection,
  query: String,
  studentId: String,
): Boolean {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, studentId)
    val _result: Boolean
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      // Any nonzero value counts as present, e.g. 3 gives true and 0 gives false.
      _result = _tmp != 0
    } else {
      _result = false
    }
    return _result
  } finally {
    _stmt.close()
  }
}
