/*
 * Prepares the given SQL, steps it once without reading results, and closes the statement even if
 * stepping throws.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun deleteAllStudents(connection: SQLiteConnection, sql: String) {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
