/*
 * Runs a caller-supplied counting query and returns the first column of its first row as an Int,
 * or 0 when no row comes back; the statement is closed in finally.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun getTotalUserCountFromConnection(connection: SQLiteConnection, query: String): Int {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
      // toInt keeps only the low 32 bits of the Long read from column 0.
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
