/*
 * Binds an attempt time, an optional error text and a record id to placeholders 1, 2 and 3 in that
 * order, then runs the statement once.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun markSyncFailed(
  _connection: SQLiteConnection,
  _sql: String,
  attemptedAt: Long,
  error: String?,
  attendanceId: Long,
) {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, attemptedAt)
    _argIndex = 2
    // A null error binds SQL NULL instead of text.
    if (error == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, error)
    }
    _argIndex = 3
    _stmt.bindLong(_argIndex, attendanceId)
    // The result of step() is not checked, so nothing reports how many rows changed.
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
