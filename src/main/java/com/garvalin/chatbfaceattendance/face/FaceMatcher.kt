/*
 * Finds which stored face a new embedding most resembles by scanning every recognition sample in
 * the database. findBestMatch decodes each stored blob through EmbeddingUtils and skips samples
 * that have no blob or a different length. It scores the rest with cosineSimilarity and keeps the
 * highest. No threshold is applied, so the caller decides whether the returned similarity is high
 * enough.
 */
package com.garvalin.chatbfaceattendance.face

import android.util.Log
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import kotlin.math.sqrt

class FaceMatcher(
    private val database: AppDatabase
) {

    /**
     * Compare the current camera embedding against all saved student embeddings.
     *
     * This compares against all stored recognition samples.
     */
    suspend fun findBestMatch(
        queryEmbedding: FloatArray
    ): FaceMatchResult? {
        val embeddingDao = database.faceEmbeddingDao()

        val allEmbeddings = embeddingDao.getAllRecognitionSamples()

        // Null is also returned later when every sample was skipped, since bestResult then stays
        // unset.
        if (allEmbeddings.isEmpty()) {
            Log.w(TAG, "No registered face embeddings found")
            return null
        }

        var bestResult: FaceMatchResult? = null

        allEmbeddings.forEach { faceEmbedding ->
            val registeredEmbeddingBlob = faceEmbedding.embedding
                ?: return@forEach

            val registeredEmbedding = EmbeddingUtils.toFloatArray(
                registeredEmbeddingBlob
            )

            if (registeredEmbedding.size != queryEmbedding.size) {
                Log.w(
                    TAG,
                    "Embedding size mismatch for ${faceEmbedding.studentId}"
                )
                return@forEach
            }

            val similarity = cosineSimilarity(
                first = queryEmbedding,
                second = registeredEmbedding
            )

            Log.d(
                TAG,
                "student=${faceEmbedding.studentId}, pose=${faceEmbedding.pose}, similarity=$similarity"
            )

            // The strict comparison keeps the earlier sample on a tie.
            if (bestResult == null || similarity > bestResult.similarity) {
                bestResult = FaceMatchResult(
                    studentId = faceEmbedding.studentId,
                    similarity = similarity,
                    matchedPose = faceEmbedding.pose
                )
            }
        }

        if (bestResult != null) {
            Log.d(
                TAG,
                "Best match = ${bestResult.studentId}, pose=${bestResult.matchedPose}, similarity=${bestResult.similarity}"
            )
        }

        return bestResult
    }

    /**
     * Cosine Similarity:
     *
     *     A dot B
     * S = --------------------
     *     ||A|| * ||B||
     *
     * Larger is better.
     */
    private fun cosineSimilarity(
        first: FloatArray,
        second: FloatArray
    ): Float {
        // The sums are kept in Double to limit rounding over long vectors. The loop relies on the
        // caller having checked that both lengths are equal. For [1,0] and [1,1], the dot product
        // is 1 and the squared magnitudes are 1 and 2, giving 1/sqrt(2), about 0.707.
        var dotProduct = 0.0
        var firstSquaredMagnitude = 0.0
        var secondSquaredMagnitude = 0.0

        for (index in first.indices) {
            val firstValue = first[index].toDouble()
            val secondValue = second[index].toDouble()

            dotProduct += firstValue * secondValue
            firstSquaredMagnitude += firstValue * firstValue
            secondSquaredMagnitude += secondValue * secondValue
        }

        // A zero vector has no direction, so it scores 0 rather than dividing by zero.
        if (firstSquaredMagnitude == 0.0 || secondSquaredMagnitude == 0.0) {
            return 0f
        }

        val denominator = sqrt(firstSquaredMagnitude) * sqrt(secondSquaredMagnitude)

        return (dotProduct / denominator).toFloat()
    }

    companion object {
        private const val TAG = "FaceMatcher"
    }
}
