/*
 * Binds studentId to the first placeholder of the given SQL, steps it once, and closes the
 * statement even if binding or stepping throws.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun deleteStudentById(
  connection: SQLiteConnection,
  sql: String,
  studentId: String,
) {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    _stmt.bindText(1, studentId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
