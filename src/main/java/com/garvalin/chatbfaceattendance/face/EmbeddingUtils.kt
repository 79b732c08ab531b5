/*
 * Converts embeddings between float arrays and little-endian byte arrays at four bytes per float,
 * so each function reverses the other.
 */
package com.garvalin.chatbfaceattendance.face

import java.nio.ByteBuffer
import java.nio.ByteOrder

object EmbeddingUtils {

    fun toByteArray(embedding: FloatArray): ByteArray {
        val buffer = ByteBuffer
            .allocate(embedding.size * 4)
            .order(ByteOrder.LITTLE_ENDIAN)

        embedding.forEach { buffer.putFloat(it) }

        return buffer.array()
    }

    fun toFloatArray(bytes: ByteArray): FloatArray {
        // Rejects lengths not divisible by four; an empty array passes and yields an empty
        // FloatArray.
        require(bytes.size % 4 == 0) {
            "Invalid embedding byte array size: ${bytes.size}"
        }

        val buffer = ByteBuffer
            .wrap(bytes)
            .order(ByteOrder.LITTLE_ENDIAN)

        // Each getFloat call advances the buffer by four bytes, so element i comes from bytes 4i
        // to 4i+3.
        return FloatArray(bytes.size / 4) {
            buffer.getFloat()
        }
    }
}
