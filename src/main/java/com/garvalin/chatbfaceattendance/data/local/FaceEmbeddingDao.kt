/*
 * Reads and writes face samples in the face_embeddings table, one row per student and pose, each
 * with an optional embedding. A sample is saved first with only an image path. updateEmbedding
 * later fills in the vector and quality by row id. Recognition reads only the rows that already
 * have an embedding.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FaceEmbeddingDao {

    /**
     * With REPLACE, an insert that clashes with an existing key deletes the old row and writes the
     * new one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSample(sample: FaceEmbeddingEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSamples(samples: List<FaceEmbeddingEntity>)

    /**
     * Returns null when nothing matches. LIMIT 1 picks just one row if several share the same
     * student and pose.
     */
    @Query("SELECT * FROM face_embeddings WHERE studentId = :studentId AND pose = :pose LIMIT 1")
    suspend fun getSample(studentId: String, pose: String): FaceEmbeddingEntity?

    @Query("SELECT * FROM face_embeddings WHERE studentId = :studentId ORDER BY pose")
    suspend fun getSamplesForStudent(studentId: String): List<FaceEmbeddingEntity>

    /**
     * Room re-emits the list whenever face_embeddings changes, so collectors see samples added or
     * deleted.
     */
    @Query("SELECT * FROM face_embeddings WHERE studentId = :studentId ORDER BY pose")
    fun observeSamplesForStudent(studentId: String): Flow<List<FaceEmbeddingEntity>>

    /**
     * Skips samples whose embedding has not been computed yet.
     */
    @Query("SELECT * FROM face_embeddings WHERE embedding IS NOT NULL")
    suspend fun getAllRecognitionSamples(): List<FaceEmbeddingEntity>

    @Query("SELECT * FROM face_embeddings ORDER BY studentId, pose")
    suspend fun getAllSamplesForStorage(): List<FaceEmbeddingEntity>

    @Query("SELECT COUNT(*) FROM face_embeddings WHERE studentId = :studentId")
    suspend fun getSampleCount(studentId: String): Int

    /**
     * Subtracting this from getSampleCount gives how many saved samples still lack an embedding.
     */
    @Query("SELECT COUNT(*) FROM face_embeddings WHERE studentId = :studentId AND embedding IS NOT NULL")
    suspend fun getEmbeddingCount(studentId: String): Int

    /**
     * Changes only the embedding, quality and updatedAt columns. If no row has sampleId, nothing
     * changes. updatedAt defaults to the time of the call.
     */
    @Query("UPDATE face_embeddings SET embedding = :embedding, qualityScore = :qualityScore, updatedAt = :updatedAt WHERE id = :sampleId")
    suspend fun updateEmbedding(
        sampleId: Long,
        embedding: ByteArray,
        qualityScore: Float,
        updatedAt: Long = System.currentTimeMillis()
    )

    @Query("DELETE FROM face_embeddings WHERE studentId = :studentId AND pose = :pose")
    suspend fun deleteSample(studentId: String, pose: String)

    @Query("DELETE FROM face_embeddings WHERE studentId = :studentId")
    suspend fun deleteSamplesForStudent(studentId: String)

    @Query("DELETE FROM face_embeddings")
    suspend fun deleteAllSamples()
}
