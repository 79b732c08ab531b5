/*
 * Runs a caller-supplied query and returns its first row's first column as an Int, or 0 when no
 * row comes back. The stored Long is narrowed with toInt, and the statement is always closed.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getFaceRegisteredCount(connection: SQLiteConnection, sql: String): Int {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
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
