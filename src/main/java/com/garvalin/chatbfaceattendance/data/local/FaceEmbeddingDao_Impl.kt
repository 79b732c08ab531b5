/*
 * FaceEmbeddingDao as Room would generate it, on the same pattern as the other DAO
 * implementations: each method runs its SQL on a pooled connection, binding its text arguments in
 * order, and maps rows by column name.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Every text argument is bound in order by prepare. Flow results run their query again after any
 * write to face_embeddings.
 */
internal class FaceEmbeddingDao_Impl(
  private val __db: RoomDatabase,
) : FaceEmbeddingDao {
  /**
   * INSERT OR REPLACE means a sample whose id already exists is overwritten instead of rejected.
   */
  private val __insertAdapterOfFaceEmbeddingEntity: EntityInsertAdapter<FaceEmbeddingEntity> = object :
      EntityInsertAdapter<FaceEmbeddingEntity>() {
    // nullif(?, 0) lets SQLite assign the id of a new sample, whose entity id is still 0.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `face_embeddings` (`id`,`studentId`,`pose`,`imagePath`,`embedding`,`qualityScore`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    // Binds the 8 columns in the order of the INSERT. A null embedding is stored as NULL, and
    // getAllRecognitionSamples and getEmbeddingCount leave such rows out.
    protected override fun bind(statement: SQLiteStatement, entity: FaceEmbeddingEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.studentId)
      statement.bindText(3, entity.pose)
      statement.bindText(4, entity.imagePath)
      entity.embedding?.let { statement.bindBlob(5, it) } ?: statement.bindNull(5)
      statement.bindDouble(6, entity.qualityScore.toDouble())
      statement.bindLong(7, entity.createdAt)
      statement.bindLong(8, entity.updatedAt)
    }
  }

  /**
   * Inserts one sample without returning its id.
   */
  public override suspend fun saveSample(sample: FaceEmbeddingEntity): Unit =
      performSuspending(__db, false, true) { __insertAdapterOfFaceEmbeddingEntity.insert(it, sample) }

  /**
   * Inserts the whole list inside one write transaction.
   */
  public override suspend fun saveSamples(samples: List<FaceEmbeddingEntity>): Unit =
      performSuspending(__db, false, true) { __insertAdapterOfFaceEmbeddingEntity.insert(it, samples) }

  /**
   * LIMIT 1 leaves at most one row, and firstOrNull gives null when the student has no sample for
   * that pose.
   */
  public override suspend fun getSample(studentId: String, pose: String): FaceEmbeddingEntity? {
    val _sql: String = "SELECT * FROM face_embeddings WHERE studentId = ? AND pose = ? LIMIT 1"
    return performSuspending(__db, true, false) { readSamples(it, _sql, studentId, pose).firstOrNull() }
  }

  /**
   * Returns the student's samples ordered by the pose text.
   */
  public override suspend fun getSamplesForStudent(studentId: String): List<FaceEmbeddingEntity> {
    val _sql: String = "SELECT * FROM face_embeddings WHERE studentId = ? ORDER BY pose"
    return performSuspending(__db, true, false) { readSamples(it, _sql, studentId) }
  }

  /**
   * Emits again after any write to face_embeddings, including writes that only touch other
   * students.
   */
  public override fun observeSamplesForStudent(studentId: String): Flow<List<FaceEmbeddingEntity>> {
    val _sql: String = "SELECT * FROM face_embeddings WHERE studentId = ? ORDER BY pose"
    return createFlow(__db, false, arrayOf("face_embeddings")) { readSamples(it, _sql, studentId) }
  }

  /**
   * Returns samples from all students that have an embedding, in no particular order.
   */
  public override suspend fun getAllRecognitionSamples(): List<FaceEmbeddingEntity> {
    val _sql: String = "SELECT * FROM face_embeddings WHERE embedding IS NOT NULL"
    return performSuspending(__db, true, false) { readSamples(it, _sql) }
  }

  /**
   * Returns every sample, grouped by studentId and then by pose.
   */
  public override suspend fun getAllSamplesForStorage(): List<FaceEmbeddingEntity> {
    val _sql: String = "SELECT * FROM face_embeddings ORDER BY studentId, pose"
    return performSuspending(__db, true, false) { readSamples(it, _sql) }
  }

  /**
   * Counts every sample, with or without an embedding. With 5 samples of which 2 lack an
   * embedding, this returns 5 while getEmbeddingCount returns 3.
   */
  public override suspend fun getSampleCount(studentId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM face_embeddings WHERE studentId = ?"
    return performSuspending(__db, true, false) { readCount(it, _sql, studentId) }
  }

  /**
   * Counts only samples whose embedding is not NULL.
   */
  public override suspend fun getEmbeddingCount(studentId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM face_embeddings WHERE studentId = ? AND embedding IS NOT NULL"
    return performSuspending(__db, true, false) { readCount(it, _sql, studentId) }
  }

  /**
   * Sets a sample's embedding, quality score and updatedAt by row id. When no row has that id,
   * nothing changes.
   */
  public override suspend fun updateEmbedding(sampleId: Long, embedding: ByteArray, qualityScore: Float, updatedAt: Long) {
    val _sql: String = "UPDATE face_embeddings SET embedding = ?, qualityScore = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindBlob(1, embedding)
        _stmt.bindDouble(2, qualityScore.toDouble())
        _stmt.bindLong(3, updatedAt)
        _stmt.bindLong(4, sampleId)
        // Executes the UPDATE once; it returns no rows.
        _stmt.step()
      } finally {
        // Closing in finally releases the statement even when a bind or step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Removes the student's sample for one pose; it is a no-op when none exists.
   */
  public override suspend fun deleteSample(studentId: String, pose: String) {
    val _sql: String = "DELETE FROM face_embeddings WHERE studentId = ? AND pose = ?"
    return performSuspending(__db, false, true) { execute(it, _sql, studentId, pose) }
  }

  /**
   * Removes every sample belonging to the student.
   */
  public override suspend fun deleteSamplesForStudent(studentId: String) {
    val _sql: String = "DELETE FROM face_embeddings WHERE studentId = ?"
    return performSuspending(__db, false, true) { execute(it, _sql, studentId) }
  }

  /**
   * Empties face_embeddings.
   */
  public override suspend fun deleteAllSamples() {
    val _sql: String = "DELETE FROM face_embeddings"
    return performSuspending(__db, false, true) { execute(it, _sql) }
  }

  /**
   * Binds each argument as text at position index + 1, because SQLite parameters start at 1. For
   * example, (studentId, pose) fill the first and second "?". The caller must close the returned
   * statement.
   */
  private fun prepare(connection: SQLiteConnection, sql: String, args: Array<out String>): SQLiteStatement {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    args.forEachIndexed { index, arg -> _stmt.bindText(index + 1, arg) }
    return _stmt
  }

  /**
   * Runs a write statement once and closes it even if step fails.
   */
  private fun execute(connection: SQLiteConnection, sql: String, vararg args: String) {
    val _stmt: SQLiteStatement = prepare(connection, sql, args)
    try {
      // A DELETE returns no rows, so one step completes it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads the first column of the first row as the count. It returns 0 only when the query yields
   * no row, and toInt keeps the low 32 bits of larger counts.
   */
  private fun readCount(connection: SQLiteConnection, sql: String, vararg args: String): Int {
    val _stmt: SQLiteStatement = prepare(connection, sql, args)
    try {
      return if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up each column index once by name, so the column order of SELECT * does not matter. A
   * missing column throws.
   */
  private fun readSamples(connection: SQLiteConnection, sql: String, vararg args: String): List<FaceEmbeddingEntity> {
    val _stmt: SQLiteStatement = prepare(connection, sql, args)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
      val _columnIndexOfPose: Int = getColumnIndexOrThrow(_stmt, "pose")
      val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
      val _columnIndexOfEmbedding: Int = getColumnIndexOrThrow(_stmt, "embedding")
      val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<FaceEmbeddingEntity> = mutableListOf()
      // step returns false after the last row, so an empty result gives an empty list.
      while (_stmt.step()) {
        // Checks the embedding column with isNull first, so a missing embedding comes back as null
        // instead of being read as a blob.
        _result.add(FaceEmbeddingEntity(_stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfStudentId), _stmt.getText(_columnIndexOfPose),
            _stmt.getText(_columnIndexOfImagePath),
            if (_stmt.isNull(_columnIndexOfEmbedding)) null else _stmt.getBlob(_columnIndexOfEmbedding),
            _stmt.getDouble(_columnIndexOfQualityScore).toFloat(),
            _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfUpdatedAt)))
      }
      // The list is returned only after every row has been mapped.
      return _result
    } finally {
      // The statement is closed whether mapping finishes or throws.
      _stmt.close()
    }
  }
}
