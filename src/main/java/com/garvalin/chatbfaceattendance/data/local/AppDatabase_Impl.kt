/*
 * The AppDatabase implementation Room looks up by name: it hands Room the open delegate, tracks
 * changes to the four tables for Flow queries and builds one DAO implementation per DAO.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.InvalidationTracker
import androidx.room3.RoomOpenDelegateMarker
import androidx.room3.util.performClear
import androidx.sqlite.SQLiteConnection
import com.garvalin.chatbfaceattendance.data.local.dao.PendingFeeDao
import com.garvalin.chatbfaceattendance.data.local.dao.PendingFeeDao_Impl

internal class AppDatabase_Impl : AppDatabase() {
  private val _studentDao: Lazy<StudentDao> = lazy { StudentDao_Impl(this) }

  private val _attendanceDao: Lazy<AttendanceDao> = lazy { AttendanceDao_Impl(this) }

  private val _faceEmbeddingDao: Lazy<FaceEmbeddingDao> = lazy { FaceEmbeddingDao_Impl(this) }

  private val _pendingFeeDao: Lazy<PendingFeeDao> = lazy { PendingFeeDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegateMarker = AppDatabaseOpenDelegate(this)

  protected override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this,
      mutableMapOf(), mutableMapOf(), "students", "face_embeddings", "attendance_records",
      "pending_fees")

  /** Lets AppDatabaseOpenDelegate.onOpen start the tracker, which RoomDatabase keeps protected. */
  internal suspend fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }

  public override suspend fun clearAllTables() {
    performClear(this, true, "students", "face_embeddings", "attendance_records", "pending_fees")
  }

  public override fun studentDao(): StudentDao = _studentDao.value

  public override fun attendanceDao(): AttendanceDao = _attendanceDao.value

  public override fun faceEmbeddingDao(): FaceEmbeddingDao = _faceEmbeddingDao.value

  public override fun pendingFeeDao(): PendingFeeDao = _pendingFeeDao.value
}
